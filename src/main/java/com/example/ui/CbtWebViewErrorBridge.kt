/*
 * Lets scripts in a WebView page drive the host through plain callbacks. Every exposed method
 * posts its work to the main looper, so the supplied lambdas run on the UI thread. Retry and
 * portal calls map straight to their callbacks, and the many exit-style methods all end in
 * onFinishAndExit. Session methods turn page reports into onExamSessionStateChanged calls with a
 * label, running onUnlockExam first whenever a session is reported inactive. Only the first two
 * lambdas are required; the rest default to no-ops.
 */
package com.example.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class CbtWebViewErrorBridge(
    private val onRetryTargetUrl: () -> Unit,
    private val onLoadDefaultPortal: () -> Unit,
    private val onExamSessionStateChanged: (Boolean, String?) -> Unit = { _, _ -> },
    private val onUnlockExam: () -> Unit = {},
    private val onFinishAndExit: () -> Unit = {}
) {
    // JavascriptInterface methods are called on a WebView background thread, so each method hands
    // its callback to this handler instead of calling it directly.
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun retryLastUrl() {
        mainHandler.post {
            onRetryTargetUrl()
        }
    }

    @JavascriptInterface
    fun openDefaultCbtPortal() {
        mainHandler.post {
            onLoadDefaultPortal()
        }
    }

    @JavascriptInterface
    fun setExamSessionActive(active: Boolean) {
        mainHandler.post {
            if (!active) {
                // Inside the same posted block, the unlock callback runs before the state change
                // is reported.
                onUnlockExam()
            }
            onExamSessionStateChanged(active, if (active) "Sesi Ujian Aktif (Bridge)" else null)
        }
    }

    @JavascriptInterface
    fun setExamSessionActive(active: Boolean, sessionName: String?) {
        mainHandler.post {
            if (!active) {
                onUnlockExam()
            }
            // Null or blank names fall back to the default label, so "  " fails takeIf and gives
            // the default; an inactive report always passes null.
            onExamSessionStateChanged(active, if (active) sessionName?.takeIf { it.isNotBlank() } ?: "Sesi Ujian Aktif (Bridge)" else null)
        }
    }

    @JavascriptInterface
    fun lockExam() {
        mainHandler.post {
            // This only ever reports an active session and never calls onUnlockExam.
            onExamSessionStateChanged(true, "Sesi Ujian Aktif (Kunci)")
        }
    }

    @JavascriptInterface
    fun lockExam(sessionName: String?) {
        mainHandler.post {
            onExamSessionStateChanged(true, sessionName?.takeIf { it.isNotBlank() } ?: "Sesi Ujian Aktif (Kunci)")
        }
    }

    @JavascriptInterface
    fun unlockExam() {
        mainHandler.post {
            onUnlockExam()
        }
    }

    // These exit methods all behave the same, and none of them calls onUnlockExam first.
    @JavascriptInterface
    fun exitApp() {
        mainHandler.post { onFinishAndExit() }
    }

    @JavascriptInterface
    fun closeApp() {
        mainHandler.post { onFinishAndExit() }
    }

    @JavascriptInterface
    fun exit() {
        mainHandler.post { onFinishAndExit() }
    }

    @JavascriptInterface
    fun close() {
        mainHandler.post { onFinishAndExit() }
    }

    @JavascriptInterface
    fun exitExamToLobby() {
        mainHandler.post { onFinishAndExit() }
    }

    @JavascriptInterface
    fun unlockAndExit() {
        mainHandler.post { onFinishAndExit() }
    }

    @JavascriptInterface
    fun finishExam() {
        mainHandler.post { onFinishAndExit() }
    }

    @JavascriptInterface
    fun finishExamAndExitToLobby() {
        mainHandler.post { onFinishAndExit() }
    }

    @JavascriptInterface
    fun notifyPhpExamSession(sessionName: String?, active: Boolean) {
        mainHandler.post {
            if (!active) {
                onUnlockExam()
            }
            onExamSessionStateChanged(active, if (active) sessionName?.takeIf { it.isNotBlank() } ?: "Sesi Ujian Aktif" else null)
        }
    }

    @JavascriptInterface
    fun reportSessionState(hasExam: Boolean, source: String?) {
        mainHandler.post {
            // A false hasExam does nothing, so this method can start or relabel a session but
            // never end one.
            if (hasExam) {
                onExamSessionStateChanged(true, source?.takeIf { it.isNotBlank() } ?: "Deteksi Sesi Soal")
            }
        }
    }
}
