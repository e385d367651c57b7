/*
 * Routes WebView navigation and load events into Compose state and callbacks, and swaps failed
 * main-frame loads for a custom error page through renderCustomErrorInWebView. Main-frame
 * navigations and real page starts record their URL in lastAttemptedExamUrlState, which the error
 * handlers fall back on when they lack a failing URL. onPageStarted clears
 * isShowingCustomErrorPageState for real pages. While that flag stays false, onPageFinished
 * reports the page and runs a script that probes for an exam session.
 */
package com.example.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.model.DeviceSecurityTelemetry

internal class ExamWebViewClient(
    private val renderCustomErrorInWebView: (WebView?, String?, Int, String?) -> Unit,
    private val lastAttemptedExamUrlState: MutableState<String>,
    private val currentTelemetryState: State<DeviceSecurityTelemetry>,
    private val pageStartedCallback: (String) -> Unit,
    private val isShowingCustomErrorPageState: MutableState<Boolean>,
    private val pageProgressCallback: (Int) -> Unit,
    private val pageFinishedCallback: (String, String?) -> Unit
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url ?: return false
        val scheme = url.scheme?.lowercase() ?: ""
        // Non-web schemes are cancelled by returning true, and this method does not open them
        // anywhere else.
        if (scheme != "http" && scheme != "https") return true
        val urlStr = url.toString()

        // Loads of the custom error page itself pass through untouched, before the offline check
        // could replace that page with itself.
        if (urlStr.startsWith(CustomWebViewErrorPage.CUSTOM_ERROR_BASE_URL)) {
            return false
        }
        // Subframe navigations load as they are; only the main frame sets the URL to retry or
        // is replaced by the offline page.
        if (!request.isForMainFrame) return false
        // The URL is recorded even when offline, so handlers that fall back on this state name
        // this URL rather than the previous page.
        lastAttemptedExamUrlState.value = urlStr
        val telemetry = currentTelemetryState.value
        // Connectivity is read from the telemetry state at call time, and when connected,
        // returning false lets the WebView load normally.
        if (!telemetry.isNetworkConnected) {
            // Returning true after rendering keeps the WebView from issuing the real request.
            renderCustomErrorInWebView(view, urlStr, ERROR_HOST_LOOKUP, "ERR_INTERNET_DISCONNECTED")
            return true
        }
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (url == null) return
        // Error pages and about:blank are skipped, so they neither clear the error flag nor
        // overwrite the last attempted URL.
        if (url.startsWith(CustomWebViewErrorPage.CUSTOM_ERROR_BASE_URL) ||
            url.startsWith("chrome-error://") ||
            url == "about:blank"
        ) return
        isShowingCustomErrorPageState.value = false
        lastAttemptedExamUrlState.value = url
        pageStartedCallback(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Cookies are flushed to persistent storage after each finished load, error pages
        // included.
        CookieManager.getInstance().flush()
        when {
            url == null -> Unit
            url.startsWith(CustomWebViewErrorPage.CUSTOM_ERROR_BASE_URL) -> pageProgressCallback(100)
            // The WebView's built-in error page is replaced by the custom one for the last
            // attempted URL, with ERROR_UNKNOWN because no code is known here.
            url.startsWith("chrome-error://") -> renderCustomErrorInWebView(
                view,
                lastAttemptedExamUrlState.value,
                ERROR_UNKNOWN,
                "CBT_LOAD_INTERRUPTED"
            )
            // This branch is skipped while a custom error page is flagged, so a failed load
            // reports no title and runs no probe.
            !isShowingCustomErrorPageState.value -> {
                pageFinishedCallback(url, view?.title)

                // Detects an active exam session on the page and reports it to the native bridge.
                val jsSniffer = """
                        (function() {
                            try {
                                var hasExam = false;
                                var sName = '';
                                for (var k in window) {
                                    if (typeof k === 'string' && (k.indexOf('exam_') === 0 || k === 'examQuestions' || k === 'examSession')) {
                                        hasExam = true; sName = k; break;
                                    }
                                }
                                if (!hasExam) {
                                    var el = document.querySelector('[data-exam-session], [data-exam-active="true"], input[name^="exam_"], input[id^="exam_"], input[name="exam_active"]');
                                    if (el) { hasExam = true; sName = el.name || el.id || 'data-exam-session'; }
                                }
                                if (!hasExam) {
                                    var qs = document.querySelectorAll('input[type="radio"][name*="soal"], input[type="radio"][name*="jawab"], input[type="radio"][name*="opsi"], .soal-item, .pertanyaan, #timer-ujian, #sisa_waktu, #question-area, #q-options, .option-item, #timer-desktop, #timer-mobile, #q-number, .question-box');
                                    if (qs.length > 0) { hasExam = true; sName = 'Soal CBT (' + qs.length + ' item)'; }
                                }
                                if (!hasExam && document.cookie && /exam_active=1|cbt_exam=1|exam_[^=]+=/.test(document.cookie)) {
                                    hasExam = true; sName = 'Cookie Session CBT';
                                }
                                if (hasExam && window.CbtExamBridge) {
                                    if (window.CbtExamBridge.reportSessionState) {
                                        window.CbtExamBridge.reportSessionState(true, sName);
                                    }
                                    if (window.CbtExamBridge.lockExam) {
                                        window.CbtExamBridge.lockExam(sName);
                                    }
                                }
                            } catch(e) {}
                        })();
                    """.trimIndent()
                // The probe checks window globals, then DOM markers, then question widgets, then
                // cookies, and stops at the first match. For example, a page whose only match is
                // three radio inputs named soal_1 reports 'Soal CBT (3 item)'. The bridge is
                // called only if window.CbtExamBridge exists, and script errors are swallowed.
                view?.evaluateJavascript(jsSniffer, null)
            }
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Only main-frame failures swap in the error page, so a failed subresource leaves the page
        // as loaded.
        if (request?.isForMainFrame == true) {
            val failingUrl = request.url?.toString() ?: lastAttemptedExamUrlState.value
            val errCode = error?.errorCode ?: ERROR_UNKNOWN
            val errDesc = error?.description?.toString()
            renderCustomErrorInWebView(view, failingUrl, errCode, errDesc)
        }
    }

    @Suppress("DEPRECATION")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        renderCustomErrorInWebView(view, failingUrl ?: lastAttemptedExamUrlState.value, errorCode, description)
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        errorResponse ?: return
        val statusCode = errorResponse.statusCode
        // Only 404 and 5xx responses count, so a 403 page, or a 500 on a subresource, stays as
        // delivered.
        if (request?.isForMainFrame == true && (statusCode >= 500 || statusCode == 404)) {
            val failUrl = request.url?.toString() ?: lastAttemptedExamUrlState.value
            renderCustomErrorInWebView(view, failUrl, ERROR_UNKNOWN, "HTTP_$statusCode")
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // The load is always cancelled, whatever the SSL error type.
        handler?.cancel()
        val failUrl = error?.url ?: lastAttemptedExamUrlState.value
        // A primary error of 3 yields the description SSL_ERROR_3, and with no error object it is
        // SSL_ERROR_.
        renderCustomErrorInWebView(view, failUrl, ERROR_FAILED_SSL_HANDSHAKE, "SSL_ERROR_${error?.primaryError?.toString() ?: ""}")
    }
}
