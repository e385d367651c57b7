/*
 * Drives an exam session under Robolectric. Before each test the device is fresh, the splash is
 * passed, the exam is started from the lobby and the WebView is found in the view tree. Tests then
 * feed page events, load errors, bridge calls, page dialogs and file choosers to the WebView's
 * clients. They check both the view model's state and what the WebView ends up loading.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.ExamScreenState
import com.example.model.SecurityViolationType
import com.example.security.ExamSecurityController
import com.example.ui.CbtWebViewErrorBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ExamScreenTest {
    /**
     * Order 0 makes the device rule wrap the activity rule, so the device is prepared before
     * MainActivity launches.
     */
    @get:Rule(order = 0)
    val device = freshDeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, not stored values, so every read sees the current view model and its
     * latest state.
     */
    private val vm get() = rule.viewModel
    private val state get() = vm.uiState.value
    /**
     * Assigned in startExamFromLobby, because the WebView exists only once the exam screen is
     * shown.
     */
    private lateinit var webView: WebView

    /**
     * Depth-first search that returns the view itself if it is a WebView, otherwise the first
     * WebView among its descendants, or null if there is none.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /**
     * A main-frame GET request with no headers, for client callbacks that take a
     * WebResourceRequest.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Moves fake time forward by millis so that posted work runs. Every bridge call below is
     * followed by it before state is checked.
     */
    private fun idle(millis: Long = 0) = rule.advance(millis)

    @Before
    fun startExamFromLobby() {
        rule.passSplash()
        rule.clickTag("start_exam_button")
        rule.waitForIdle()
        // The non-null assertion fails setup at once if starting the exam attached no WebView.
        webView = findWebView(rule.activity.window.decorView)!!
    }

    @Test
    fun startExamLoadsExamUrlInKioskModeAndTicks() {
        assertEquals(ExamScreenState.EXAM_ACTIVE, state.screenState)
        assertEquals(state.config.examUrl, shadowOf(webView).lastLoadedUrl)
        // Lock task is expected here because enforceLockTask is true in the ExamConfig defaults.
        assertTrue(state.config.enforceLockTask && ExamSecurityController.isDeviceInLockTaskMode(rule.activity))
        assertEquals(
            android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            rule.activity.window.attributes.layoutInDisplayCutoutMode
        )
        // 2.1 seconds of fake time lets a once-per-second counter tick at least twice, hence the
        // check for at least 2 rather than an exact value.
        idle(2_100)
        assertTrue(state.elapsedExamSeconds >= 2)
    }

    @Test
    fun pageEventsReachStateAndReloadAndZoomReachWebView() {
        val client = shadowOf(webView).webViewClient
        // Starting this page must mark it both loading and locked, and currentUrl follows the
        // page.
        client.onPageStarted(webView, "https://cbt.school.example/soal/1", null)
        assertTrue(state.isExamPageLocked && state.isLoading)
        assertEquals("https://cbt.school.example/soal/1", state.currentUrl)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, state.loadProgress)
        client.onPageFinished(webView, "https://cbt.school.example/soal/1")
        assertEquals(webView.title, state.pageTitle)
        assertFalse(state.isLoading)

        // Reload must reload the WebView's own current page, /soal/2, not the /soal/1 held in
        // state.
        webView.loadUrl("https://cbt.school.example/soal/2")
        rule.clickTag("webview_reload_button")
        assertEquals("https://cbt.school.example/soal/2", shadowOf(webView).lastLoadedUrl)

        // Adding 20 to WebSettings' default text zoom of 100 gives 120.
        rule.runOnUiThread { vm.adjustTextZoom(20) }
        rule.waitForIdle()
        assertEquals(120, webView.settings.textZoom)
    }

    @Test
    fun mainFrameErrorsLoadCustomErrorPageWhoseButtonsRetryOrGoHome() {
        val client = shadowOf(webView).webViewClient
        // Error pages are loaded with loadDataWithBaseURL, so the latest page HTML is read from
        // there.
        fun lastErrorPage() = shadowOf(webView).lastLoadDataWithBaseURL.data

        // This is the older four-argument onReceivedError, called with an error code, description
        // and failing URL.
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, android.webkit.WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT", "https://cbt.school.example/a")
        assertTrue(lastErrorPage().contains("NET_CONNECTION_TIMEOUT"))
        // The error text in state ends with the same code that the page shows.
        assertEquals("Waktu Koneksi Server CBT Habis (Timeout) (NET_CONNECTION_TIMEOUT)", state.loadError)

        // A main-frame HTTP error also gets an error page, coded HTTP_ plus the status, here 503.
        client.onReceivedHttpError(webView, mainFrame("https://cbt.school.example/b"), WebResourceResponse("text/html", "UTF-8", 503, "Busy", emptyMap(), null))
        assertTrue(lastErrorPage().contains("HTTP_503"))
        // Even with a null handler and a null error, the SSL error page is still produced.
        client.onReceivedSslError(webView, null, null)
        assertTrue(lastErrorPage().contains("SSL_HANDSHAKE_ALERT"))

        // The bridge is called directly, the way the error page's retry and home buttons would
        // call it.
        val bridge = shadowOf(webView).getJavascriptInterface("CbtExamBridge") as CbtWebViewErrorBridge
        // Retry reloads the last failed URL, /b from the HTTP error, not /a from the timeout.
        bridge.retryLastUrl()
        idle()
        assertEquals("https://cbt.school.example/b", shadowOf(webView).lastLoadedUrl)
        bridge.openDefaultCbtPortal()
        idle()
        assertEquals(state.config.examUrl, shadowOf(webView).lastLoadedUrl)

        // Loading about:blank first proves that the banner button itself loads the exam URL.
        webView.loadUrl("about:blank")
        rule.clickTag("banner_retry_button")
        assertEquals(state.config.examUrl, shadowOf(webView).lastLoadedUrl)

        // Once the network is marked offline, navigation is intercepted and the offline page is
        // shown instead.
        rule.runOnUiThread { vm.updateTelemetry(state.telemetry.copy(isNetworkConnected = false)) }
        rule.waitForIdle()
        // A return of true means the WebView does not load the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, mainFrame("https://cbt.school.example/c")))
        assertTrue(lastErrorPage().contains("NET_OFFLINE_OR_DNS"))
    }

    @Test
    fun bridgeUnderItsFiveNamesLocksUnlocksAndExits() {
        val bridge = shadowOf(webView).getJavascriptInterface("CbtExamBridge") as CbtWebViewErrorBridge
        // One bridge object is registered under all five names, so a page using any of them
        // reaches the same state.
        listOf("exambro", "Android", "JSInterface", "JSBridge").forEach { assertSame(bridge, shadowOf(webView).getJavascriptInterface(it)) }

        // Locking also starts a session named with the given text.
        bridge.lockExam("Ruang Ujian (#exam-section)")
        idle()
        assertTrue(state.isExamPageLocked && state.isExamSessionActive)
        assertEquals("Ruang Ujian (#exam-section)", state.activeExamSessionName)
        bridge.unlockExam()
        idle()
        assertFalse(state.isExamPageLocked || state.isExamSessionActive)
        // Activating a session without locking still sets its name.
        bridge.setExamSessionActive(true, "Timer Ujian Aktif")
        idle()
        assertEquals("Timer Ujian Aktif", state.activeExamSessionName)
        // A blank name falls back to "Deteksi Sesi Soal".
        bridge.reportSessionState(true, "")
        idle()
        assertEquals("Deteksi Sesi Soal", state.activeExamSessionName)
        // Finishing returns to the lobby without asking for a PIN.
        bridge.finishExamAndExitToLobby()
        idle()
        assertEquals(ExamScreenState.LOBBY, state.screenState)
    }

    @Test
    fun leavingNeedsPinUnlessExamIsFinishedAndWrongPinsAreLogged() {
        // Starting a page locks the exam, so the exit button asks for the PIN.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://cbt.school.example/ujian", null)
        rule.clickTag("exit_exam_button")
        // A wrong PIN becomes failure number 1. It is shown in the dialog and logged at the head
        // of the violation list.
        rule.onNodeWithTag("exit_pin_input").performTextReplacement("0000")
        rule.clickTag("exit_pin_submit_button")
        rule.onNodeWithText("PIN salah (1 kali)").assertExists()
        assertEquals(SecurityViolationType.FAILED_EXIT_PIN_ATTEMPT, state.violations.first().type)
        assertTrue(state.violations.first().detail.contains("1 kali"))
        // Spaces around the real PIN are trimmed away, so it is accepted.
        rule.onNodeWithTag("exit_pin_input").performTextReplacement(" ${state.config.proctorPin} ")
        rule.clickTag("exit_pin_submit_button")
        assertEquals(ExamScreenState.LOBBY, state.screenState)

        // Starts a second exam whose session is unlocked, so Back only asks for confirmation and
        // shows no PIN field.
        rule.clickTag("start_exam_button")
        rule.runOnUiThread { vm.unlockExamSession() }
        rule.waitForIdle()
        expirePinningGrace() // Back is ignored while the pinning prompt may still show
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        rule.onNodeWithTag("exit_pin_input").assertDoesNotExist()
        rule.clickTag("confirm_exit_to_lobby_button")
        assertEquals(ExamScreenState.LOBBY, state.screenState)
    }

    @Test
    fun pageDialogsAndFileChooserAnswerThePage() {
        val chrome = shadowOf(webView).webChromeClient
        var answer: Boolean? = null
        // JsResult reports through the receiver: true when confirmed, false when cancelled.
        val confirm = JsResult(JsResult.ResultReceiver { answer = it.result })
        assertTrue(chrome.onJsConfirm(webView, "https://cbt.school.example", "Kumpulkan jawaban?", confirm))
        rule.waitForIdle()
        rule.onNodeWithText("Kumpulkan jawaban?").assertExists()
        // "Batal" cancels the page's confirm dialog.
        rule.onNodeWithText("Batal").performClick()
        assertTrue(shadowOf(confirm).wasCancelled())
        chrome.onJsAlert(webView, "https://cbt.school.example", "Waktu habis", JsResult(JsResult.ResultReceiver { answer = it.result }))
        rule.waitForIdle()
        // "OK" confirms the alert, so the receiver gets true.
        rule.onNodeWithText("OK").performClick()
        assertEquals(true, answer)

        // Starts non-null so that the null set after a cancelled pick can be told apart.
        var picked: Array<Uri>? = arrayOf()
        val callback = ValueCallback<Array<Uri>> { picked = it }
        // A return of true tells the WebView the app handles the chooser and will answer the
        // callback.
        assertTrue(chrome.onShowFileChooser(webView, callback, null))
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/jawaban.pdf")))
        rule.waitForIdle()
        assertEquals(Uri.parse("content://files/jawaban.pdf"), picked?.single())

        chrome.onShowFileChooser(webView, callback, null)
        val second = shadowOf(rule.activity).nextStartedActivityForResult
        // A cancelled pick must still answer the callback, with null. Otherwise WebView will not
        // open another chooser for the page.
        shadowOf(rule.activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        assertNull(picked)
    }
}
