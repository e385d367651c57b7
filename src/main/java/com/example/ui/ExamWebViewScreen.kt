/*
 * Hosts an exam site in a single Android WebView inside a Compose screen, with a top bar, status
 * banners and dialogs that control how the user may leave. The WebView is built once in the
 * AndroidView factory, which stores it in webViewRef, exposes one JavaScript bridge object under
 * several names, and passes shared MutableState holders (last attempted URL, error-page flag,
 * telemetry, JS dialog prompt, pending file callback) to its client objects, so the clients and
 * this composable read and write the same values. Every page load goes through loadTargetExamUrl,
 * which shows a locally generated offline page instead of loading when telemetry reports no
 * network, and load failures reported by the client go through renderCustomErrorInWebView. A loop
 * injects a detection script every 1.5 seconds that reports exam-page signals back through the
 * bridge, while the back button and the exit button pick between a plain confirmation and a PIN
 * dialog using the same state checks.
 */
package com.example.ui

import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.model.ExamScreenState
import com.example.security.ExamSecurityController
import com.example.viewmodel.ExamBrowserUiState
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Owns no exam logic of its own: page lifecycle events flow out through onPageStarted,
 * onPageProgress, onPageFinished and onPageError, and leaving is only ever done by calling
 * onAuthorizedExitExam, either from the plain confirmation dialog, the PIN dialog or the bridge.
 */
@Composable
fun ExamWebViewScreen(
    uiState: ExamBrowserUiState,
    onRequestScreenPinning: () -> Unit,
    onFloatingOverlayDetected: () -> Unit,
    onPageStarted: (String) -> Unit,
    onPageProgress: (Int) -> Unit,
    onPageFinished: (String, String?) -> Unit,
    onPageError: (String) -> Unit,
    onAdjustZoom: (Int) -> Unit,
    onUnlockSessionWithPin: (String) -> Boolean,
    onAuthorizedExitExam: () -> Unit,
    onFailedExitAttempt: (Int) -> Unit = {},
    onExamSessionStateChanged: (Boolean, String?) -> Unit = { _, _ -> },
    onUnlockExamSession: () -> Unit = {}
) {
    // Holds the one WebView created by the factory; it stays null until the factory runs, so the
    // polling loop, back handler, reload button and zoom effect all check it before use.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // Kept as an explicit state object, not only a delegate, because the same holder is handed to
    // ExamWebViewClient, so URLs recorded by the client and by the helpers below are seen by both.
    // It starts at the configured exam URL so a retry before any load still has a target.
    val lastAttemptedExamUrlState = remember { mutableStateOf(uiState.config.examUrl) }
    var lastAttemptedExamUrl by lastAttemptedExamUrlState
    // True while the WebView shows the generated error page; the polling loop skips script
    // injection and the back handler refuses history navigation while it is set. Shared with
    // ExamWebViewClient through the state object for the same reason as the URL holder.
    val isShowingCustomErrorPageState = remember { mutableStateOf(false) }
    var isShowingCustomErrorPage by isShowingCustomErrorPageState

    // PIN validation state for exam exit protection
    var showExitPinDialog by remember { mutableStateOf(false) }
    // The plain confirmation lets the user leave without a PIN, while showExitPinDialog requires
    // one; both flags are set only by the back handler and the exit button, using the same
    // decision rules.
    var showConfirmExitDialog by remember { mutableStateOf(false) }

    // Jika berbagai pola ujian (baik berbasis variabel maupun elemen soal berbasis div)
    // aktif, secara otomatis minta bridge untuk mengunci sesi ujian
    LaunchedEffect(Unit) {
        // Waits 1500 ms before the first check and 1500 ms after each injection, so the script
        // runs about every 1.5 seconds; keyed on Unit, the loop starts once and is cancelled only
        // when the screen leaves composition.
        delay(1500L)
        while (true) {
            // Read on every pass because the loop can start before the factory has assigned the
            // WebView.
            val currentWeb = webViewRef
            if (currentWeb != null && !isShowingCustomErrorPage) {
                // Checks run in order and each later match overwrites sName, so the reported name
                // is the last signal found: a visible #exam-section plus a non-zero visible timer
                // reports the timer label. The window-key scan and the radio/class selector scan
                // run only when nothing earlier matched. Each bridge call is guarded by an
                // existence check and the whole body is wrapped in try/catch, so a page without
                // the bridge simply does nothing. unlockExam is called only when the result
                // section is visible, the exam section is hidden and no exam signal matched on
                // this pass.
                val checkJs = """
                (function() {
                    try {
                        // 1. Cek apakah siswa sedang di posisi ruang ujian / menjawab soal
                        var isExamActive = false;
                        var sName = 'Ujian CBT';

                        if (window.examActive === true || window.ujianAktif === true) {
                            isExamActive = true;
                            sName = 'Variabel examActive';
                        }

                        var examSec = document.getElementById('exam-section');
                        if (examSec && (examSec.style.display === 'block' || window.getComputedStyle(examSec).display !== 'none')) {
                            isExamActive = true;
                            sName = 'Ruang Ujian (#exam-section)';
                        }

                        var qArea = document.getElementById('question-area');
                        if (qArea && qArea.offsetHeight > 0) {
                            isExamActive = true;
                            sName = 'Area Pertanyaan (#question-area)';
                        }

                        var qOptions = document.getElementById('q-options');
                        if (qOptions && qOptions.children && qOptions.children.length > 0) {
                            isExamActive = true;
                            sName = 'Opsi Jawaban (#q-options)';
                        }

                        var timerEl = document.getElementById('timer-desktop') || document.getElementById('timer-mobile');
                        if (timerEl && timerEl.innerText && timerEl.innerText.trim() !== '00:00:00' && timerEl.offsetHeight > 0) {
                            isExamActive = true;
                            sName = 'Timer Ujian Aktif';
                        }

                        if (!isExamActive) {
                            for (var k in window) {
                                if (typeof k === 'string' && (k.indexOf('exam_') === 0 || k === 'examQuestions' || k === 'examSession')) {
                                    isExamActive = true; sName = k; break;
                                }
                            }
                        }

                        if (!isExamActive) {
                            var qs = document.querySelectorAll('input[type="radio"][name*="soal"], input[type="radio"][name*="jawab"], input[type="radio"][name*="opsi"], .soal-item, .pertanyaan, #timer-ujian, #sisa_waktu, .question-box');
                            if (qs.length > 0) {
                                for (var i = 0; i < qs.length; i++) {
                                    if (qs[i].offsetHeight > 0) {
                                        isExamActive = true;
                                        sName = 'Soal CBT Aktif';
                                        break;
                                    }
                                }
                            }
                        }

                        // JIKA TERDETEKSI DI RUANG UJIAN: KUNCI APLIKASI SEKETIKA
                        if (isExamActive && window.CbtExamBridge) {
                            if (window.CbtExamBridge.lockExam) {
                                window.CbtExamBridge.lockExam(sName);
                            }
                            if (window.CbtExamBridge.setExamSessionActive) {
                                window.CbtExamBridge.setExamSessionActive(true, sName);
                            }
                        }

                        // 2. Cek apakah ujian SUDAH SELESAI (halaman hasil benar-benar tampil terlihat di layar)
                        var resSec = document.getElementById('result-section');
                        var isResultVisible = resSec && (resSec.style.display === 'block' || window.getComputedStyle(resSec).display !== 'none') && resSec.offsetHeight > 0;
                        var isExamHidden = !examSec || examSec.style.display === 'none' || window.getComputedStyle(examSec).display === 'none';

                        if (isResultVisible && isExamHidden && !isExamActive) {
                            if (window.CbtExamBridge && window.CbtExamBridge.unlockExam) {
                                window.CbtExamBridge.unlockExam();
                            }
                        }
                    } catch(e) {}
                })();
                """.trimIndent()
                // The null callback discards the script's return value; results come back only
                // through the bridge methods the script calls.
                currentWeb.evaluateJavascript(checkJs, null)
            }
            // Pause between passes; injection is queued, not awaited, so the interval counts from
            // when the script was sent.
            delay(1500L)
        }
    }


    // Dialog state for native Javascript Dialogs (window.alert/confirm)
    val jsDialogPromptState = remember { mutableStateOf<JsDialogPromptState?>(null) }
    // Set by ExamWebChromeClient through the shared holder; a non-null value shows the site
    // message dialog below, and every button or dismissal resolves the held result and clears it.
    var jsDialogPrompt by jsDialogPromptState

    // Dialog state for native file picker triggered by <input type="file">
    val fileUploadCallbackState = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Holds the WebView's pending file chooser callback between the chrome client's request and
    // the picker result.
    var fileUploadCallback by fileUploadCallbackState

    // Clean up active persistent file selector bridge upon unmount
    DisposableEffect(Unit) {
        // The DisposableEffect must return its disposal result; it is built from the shared
        // callback holder so any pending upload callback can be dealt with when the screen is
        // disposed.
        FileUploadCallbackCleanup(fileUploadCallbackState)
    }

    // Latest telemetry and config, read from callbacks that outlive a single composition
    val currentTelemetryState = rememberUpdatedState(uiState.telemetry)
    // rememberUpdatedState keeps one holder whose value is refreshed on each recomposition, so
    // lambdas created once (the helpers and the clients built in the factory) read current
    // telemetry rather than the first composition's snapshot; the holder itself is passed to
    // ExamWebViewClient.
    val currentTelemetry by currentTelemetryState
    // Same pattern for config, read by the helpers and by the bridge's reload lambda.
    val currentConfig by rememberUpdatedState(uiState.config)

    // Helper for triggering dynamic loading of target exam URL or error template
    val loadTargetExamUrl = { view: WebView?, targetUrl: String ->
        val cleanUrl = if (targetUrl.isBlank() || targetUrl.startsWith(CustomWebViewErrorPage.CUSTOM_ERROR_BASE_URL) || targetUrl == "about:blank") {
            // Blank URLs, the error page's own base URL and about:blank are replaced by the
            // configured exam URL, so retrying from the error page reloads the exam instead of the
            // error document; for example a target of "about:blank" becomes currentConfig.examUrl.
            currentConfig.examUrl
        } else {
            targetUrl
        }
        lastAttemptedExamUrl = cleanUrl

        if (!currentTelemetry.isNetworkConnected) {
            // Invoke manual offline template
            isShowingCustomErrorPage = true
            // The offline branch never touches the network: it resolves the message as a host
            // lookup failure with a fixed disconnected description and passes false for
            // connectivity.
            val (errorTitle, errorMsg, errorCode) = CustomWebViewErrorPage.resolveFriendlyErrorInfo(
                WebViewClient.ERROR_HOST_LOOKUP,
                "ERR_INTERNET_DISCONNECTED",
                false
            )
            // The reported error text is always the title followed by the diagnostic code in
            // parentheses.
            onPageError("$errorTitle ($errorCode)")
            val customHtml = CustomWebViewErrorPage.buildHtml(
                cleanUrl,
                errorTitle,
                errorMsg,
                errorCode,
                false,
                currentTelemetry.networkTypeLabel
            )
            // Stops any pending navigation first so it cannot complete over the generated page.
            view?.stopLoading()
            // The page is loaded with CUSTOM_ERROR_BASE_URL as its base, which is exactly the
            // prefix the helpers and the reload button test for to recognise the error page and
            // fall back to lastAttemptedExamUrl.
            view?.loadDataWithBaseURL(CustomWebViewErrorPage.CUSTOM_ERROR_BASE_URL, customHtml, "text/html", "UTF-8", null)
        } else {
            // Cleared before loading so the polling loop and back handler treat the next page as a
            // normal one; with a null view only the state changes and nothing loads.
            isShowingCustomErrorPage = false
            view?.loadUrl(cleanUrl)
        }
    }

    // Helper for generating custom error pages on WebViewClient onReceivedError
    val renderCustomErrorInWebView: (WebView?, String?, Int, String?) -> Unit = { view, failingUrl, errorCode, rawDescription ->
        val targetOriginUrl = if (failingUrl.isNullOrBlank() || failingUrl.startsWith(CustomWebViewErrorPage.CUSTOM_ERROR_BASE_URL) || failingUrl.startsWith("chrome-error://") || failingUrl == "about:blank") {
            lastAttemptedExamUrl
        } else {
            failingUrl
        }
        lastAttemptedExamUrl = targetOriginUrl
        isShowingCustomErrorPage = true

        // 1. Map backend error code
        val (errorTitle, errorMessage, diagnosticCode) =
            CustomWebViewErrorPage.resolveFriendlyErrorInfo(
                errorCode,
                rawDescription,
                currentTelemetry.isNetworkConnected
            )

        // 2. Format info text
        onPageError("$errorTitle ($diagnosticCode)")

        // 3. Panggil generator HTML halaman error
        val customHtml = CustomWebViewErrorPage.buildHtml(
            targetOriginUrl,
            errorTitle,
            errorMessage,
            diagnosticCode,
            currentTelemetry.isNetworkConnected,
            currentTelemetry.networkTypeLabel
        )

        // 4. Load String HTML langsung ke dalam WebView
        view?.stopLoading()
        view?.loadDataWithBaseURL(CustomWebViewErrorPage.CUSTOM_ERROR_BASE_URL, customHtml, "text/html", "UTF-8", null)
    }

    // Android-native file chooser launcher integration
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        val callback = fileUploadCallback
        // Cleared before the callback is invoked so a later chooser request never reuses a
        // callback that has already received its value.
        fileUploadCallback = null
        if (uri != null) {
            // The picker contract returns at most one URI, so the WebView always receives a
            // one-element array on success.
            callback?.onReceiveValue(arrayOf(uri))
        } else {
            // Passing null reports a cancelled selection to the WebView, which lets the page's
            // file input accept a new request later.
            callback?.onReceiveValue(null)
        }
    }

    // Intercept physical / gestural back button navigation within WebView
    BackHandler(enabled = true) {
        // Read at press time, since the WebView may have been created after this handler was
        // composed.
        val currentWebView = webViewRef
        // While the session is locked by a violation or the error page is shown, back never walks
        // WebView history; it only opens one of the exit dialogs.
        if (uiState.isSessionLockedByViolation || isShowingCustomErrorPage) {
            // Jangan navigasi mundur di WebView saat sesi terkunci atau halaman error tampil
            if (ExamSecurityController.isPinningDialogActiveOrRecent()) {
                // Abaikan back selama dialog pinning aktif atau baru saja tampil
                return@BackHandler
            }

            // A missing banner counts as an empty string, so the completion test below fails and
            // the PIN dialog is chosen.
            val bannerMessage = uiState.statusBanner ?: ""
            // Not locked, no active session and not in EXAM_ACTIVE gives the plain confirmation;
            // not locked and no session but EXAM_ACTIVE gives the confirmation only if the banner
            // mentions "selesai"; anything locked or with an active session needs the PIN. For
            // example, unlocked, no session, EXAM_ACTIVE and a null banner opens the PIN dialog.
            if (!uiState.isExamPageLocked &&
                !uiState.isExamSessionActive &&
                uiState.screenState != ExamScreenState.EXAM_ACTIVE) {
                // Sudah berada di Halaman Sambutan (Lobby) bersih, aman untuk keluar langsung.
                showConfirmExitDialog = true
            } else if (!uiState.isExamPageLocked && !uiState.isExamSessionActive) {
                // Case-insensitive substring match, so any banner text containing that word in any
                // case counts as a finished exam.
                if (bannerMessage.contains("selesai", ignoreCase = true)) {
                    // Ujian sudah tuntas (sudah mengumpulkan jawaban), aman langsung keluar.
                    showConfirmExitDialog = true
                } else {
                    // Halaman ujian masih aktif: minta PIN guru/proktor untuk keluar
                    showExitPinDialog = true
                }
            } else {
                // Sesi tengah ujian / terkunci! Minta PIN guru/proktor keluar darurat ruang ujian
                showExitPinDialog = true
            }
        } else if (currentWebView != null && currentWebView.canGoBack()) {
            // History navigation happens only when the session is not locked, no error page is
            // shown and the WebView has a previous entry.
            currentWebView.goBack()
        } else {
            // WebView doesn't have previous lists, let's verify status and launch exit PIN checks if locked
            if (ExamSecurityController.isPinningDialogActiveOrRecent()) {
                // Abaikan back selama dialog pinning aktif atau baru saja tampil
                return@BackHandler
            }

            val bannerMessage = uiState.statusBanner ?: ""
            // Same decision table as the locked branch and the exit button; a change to one must
            // be made in all three or back and Keluar will disagree.
            if (!uiState.isExamPageLocked &&
                !uiState.isExamSessionActive &&
                uiState.screenState != ExamScreenState.EXAM_ACTIVE) {
                // Sudah berada di Halaman Sambutan (Lobby Dashboard) bersih, aman untuk keluar oleh siswa.
                showConfirmExitDialog = true
            } else if (!uiState.isExamPageLocked && !uiState.isExamSessionActive) {
                // Same completion test as above: the banner text alone decides between the
                // confirmation and the PIN dialog.
                if (bannerMessage.contains("selesai", ignoreCase = true)) {
                    // Ujian sudah selesai / dikumpulkan, aman bagi siswa keluar.
                    showConfirmExitDialog = true
                } else {
                    // Halaman ujian masih aktif walau tidak terkunci: minta otorisasi PIN
                    showExitPinDialog = true
                }
            } else {
                // Sesi tengah / masih terkunci! Minta PIN guru/proktor untuk kabur ke lobby!
                showExitPinDialog = true
            }
        }
    }

    // The factory sets the initial text zoom; this effect re-applies it whenever the percentage
    // changes and does nothing if the WebView does not exist yet.
    val textZoomPercent = uiState.textZoomPercent
    LaunchedEffect(textZoomPercent) {
        webViewRef?.settings?.setTextZoom(uiState.textZoomPercent)
    }

    // The column stacks the top bar, optional banners and progress bar, then the WebView, which
    // takes all remaining height through weight(1f); the dialogs are declared after the Box.
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // HUD top panel bar (Premium Kiosk heads-up header)
            ExamKioskTopBar(
                isLocked = uiState.isExamPageLocked,
                onReloadClick = {
                    val view = webViewRef
                    if (isShowingCustomErrorPage || uiState.loadError != null) {
                        // In the error state view.url would be the error page's base URL, so the
                        // retry goes to the last attempted URL instead.
                        loadTargetExamUrl(view, lastAttemptedExamUrl)
                    } else {
                        // Otherwise the page currently shown is reloaded, routed through
                        // loadTargetExamUrl so the offline check still applies.
                        val loadedUrl = view?.url
                        // A null, blank, generated-error or chrome-error URL falls back to
                        // lastAttemptedExamUrl rather than reloading an error document.
                        if (loadedUrl != null && loadedUrl.isNotBlank() && !loadedUrl.startsWith(CustomWebViewErrorPage.CUSTOM_ERROR_BASE_URL) && !loadedUrl.startsWith("chrome-error://")) {
                            loadTargetExamUrl(view, loadedUrl)
                        } else {
                            loadTargetExamUrl(view, lastAttemptedExamUrl)
                        }
                    }
                },
                onExitClick = {
                    if (!uiState.isExamPageLocked &&
                        !uiState.isExamSessionActive &&
                        uiState.screenState != ExamScreenState.EXAM_ACTIVE) {
                        // Di luar ruang ujian, konfirmasi keluar biasa
                        showConfirmExitDialog = true
                    } else if (!uiState.isExamPageLocked && !uiState.isExamSessionActive) {
                        // Halaman ujian masih terbuka: keluar langsung hanya jika ujian sudah tuntas
                        val isExamCompleted = uiState.statusBanner?.contains("selesai", ignoreCase = true) == true

                        // Same rule as the back handler: outside a locked or active session, a
                        // banner mentioning "selesai" lets the user leave without a PIN.
                        if (isExamCompleted) {
                            showConfirmExitDialog = true
                        } else {
                            showExitPinDialog = true
                        }
                    } else {
                        // Jika ujian sedang berjalan atau terkunci, minta PIN darurat
                        showExitPinDialog = true
                    }
                }
            )

            // Unpinned screen peek banner (High prominence)
            AnimatedVisibility(visible = !uiState.telemetry.isScreenPinned) {
                // Shown whenever telemetry reports the screen as not pinned; its button only calls
                // onRequestScreenPinning.
                Surface(
                    modifier = Modifier.fillMaxWidth().testTag("unpinned_page_stay_banner"),
                    color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.95f)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.PushPin,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onTertiaryContainer,
                                modifier = Modifier.size(16.dp)
                            )
                            Text(
                                text = "Layar belum disematkan (belum klik 'Got it'). Anda tetap di halaman ujian ini.",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onTertiaryContainer,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        TextButton(
                            onClick = onRequestScreenPinning,
                            modifier = Modifier.height(28.dp).testTag("pin_screen_banner_button"),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                        ) {
                            Text("Got it!", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                        }
                    }
                }
            }


            // Web page loading progress bar indicating pre-fetch or page transitions
            AnimatedVisibility(visible = uiState.isLoading) {
                // Progress arrives as 0 to 100 and is scaled to 0 to 1; the lower bound of 0.05
                // keeps a sliver visible at the start, so a progress of 3 becomes 0.03 and is
                // drawn as 0.05.
                val targetProgress = uiState.loadProgress / 100f
                LinearProgressIndicator(
                    progress = { targetProgress.coerceIn(0.05f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(3.dp).testTag("exam_webview_progress"),
                    color = MaterialTheme.colorScheme.secondary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            }

            // Connection fault messaging banner (Top line of exam screen)
            AnimatedVisibility(visible = uiState.loadError != null) {
                // Read again inside the content because AnimatedVisibility keeps composing during
                // the exit animation after loadError has become null; the null check then renders
                // nothing.
                val err = uiState.loadError
                if (err != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().testTag("web_error_status_banner"),
                        color = MaterialTheme.colorScheme.errorContainer
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.WifiOff,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.size(16.dp)
                                )
                                Text(
                                    text = err,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // The banner retry always targets the last attempted URL, never the
                            // URL currently shown.
                            TextButton(
                                onClick = {
                                    val view = webViewRef
                                    loadTargetExamUrl(view, lastAttemptedExamUrl)
                                },
                                modifier = Modifier
                                    .height(28.dp)
                                    .testTag("banner_retry_button"),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                            ) {
                                Text("Coba Lagi", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                            }
                        }
                    }
                }
            }

            // Main computed rendering browser WebView
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The factory runs once when the view is first created; update runs on
                // recomposition and only refreshes long-click support.
                AndroidView(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("cbt_exam_webview"),
                    factory = { context ->
                        WebView(context).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            setBackgroundColor(android.graphics.Color.parseColor("#070D19"))
                            // Keeps the display on for as long as this WebView is attached.
                            keepScreenOn = true

                            // Sentuhan tetap diterima walau ada jendela lain di atas WebView
                            filterTouchesWhenObscured = false

                            // Disable long press selection action mode if copy-paste controls are on
                            isLongClickable = !uiState.config.blockCopyPasteInExam
                            // Returning true consumes the long press so no text selection mode
                            // starts; update later refreshes only isLongClickable.
                            setOnLongClickListener { uiState.config.blockCopyPasteInExam }

                            // Matikan haptic feedback
                            isHapticFeedbackEnabled = false

                            // Daftarkan bridge JavaScript untuk halaman error dan status sesi ujian
                            val jsBridge = CbtWebViewErrorBridge(
                                { loadTargetExamUrl(this, lastAttemptedExamUrl) },
                                { loadTargetExamUrl(this, currentConfig.examUrl) },
                                onExamSessionStateChanged,
                                onUnlockExamSession,
                                onAuthorizedExitExam
                            )
                            // The same bridge object is exposed under five global names, so page
                            // scripts using any of them reach the same methods; the polling script
                            // uses CbtExamBridge.
                            addJavascriptInterface(jsBridge, "CbtExamBridge")
                            addJavascriptInterface(jsBridge, "exambro")
                            addJavascriptInterface(jsBridge, "Android")
                            addJavascriptInterface(jsBridge, "JSInterface")
                            addJavascriptInterface(jsBridge, "JSBridge")

                            // Configure Cookie handling
                            val cookieManager = CookieManager.getInstance()
                            // Cookies are accepted globally through the shared CookieManager, and
                            // third-party cookies are enabled for this WebView.
                            cookieManager.setAcceptCookie(true)
                            cookieManager.setAcceptThirdPartyCookies(this, true)

                            // Setup WebView settings for CBT sites
                            settings.apply {
                                // JavaScript must be on for the polling script and the bridge to
                                // work; DOM storage and databases are enabled for sites that keep
                                // state in the browser.
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                databaseEnabled = true
                                loadsImagesAutomatically = true
                                mediaPlaybackRequiresUserGesture = false
                                // Pinch zoom stays available while the on-screen zoom buttons are
                                // hidden.
                                setSupportZoom(true)
                                builtInZoomControls = true
                                displayZoomControls = false
                                useWideViewPort = true
                                loadWithOverviewMode = true
                                // With multiple windows off and automatic window opening disabled,
                                // new-window requests are not given separate windows.
                                setSupportMultipleWindows(false)
                                javaScriptCanOpenWindowsAutomatically = false
                                // File access is allowed in this WebView.
                                allowFileAccess = true
                                // Standard app cache priority
                                cacheMode = WebSettings.LOAD_DEFAULT
                                // Compatibility mode lets the WebView decide which insecure
                                // subresources may load on secure pages.
                                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                                // Initial text zoom; later changes arrive through the
                                // LaunchedEffect keyed on textZoomPercent.
                                textZoom = uiState.textZoomPercent

                                // Change user agent mask to identify app platform alongside system version
                                val currentUserAgent = userAgentString
                                // The default user agent is kept and the app's identifier is
                                // appended, so servers still see the normal browser string.
                                userAgentString = "$currentUserAgent CBTExamBrowser/2.0 (Android; SecureKiosk)"
                            }

                            // Configure WebViewClient for page loading and error rendering
                            webViewClient = ExamWebViewClient(
                                renderCustomErrorInWebView,
                                lastAttemptedExamUrlState,
                                currentTelemetryState,
                                onPageStarted,
                                isShowingCustomErrorPageState,
                                onPageProgress,
                                onPageFinished
                            )

                            // Configure WebChromeClient mapping JS component events bridgings
                            webChromeClient = ExamWebChromeClient(
                                onPageProgress,
                                jsDialogPromptState,
                                fileUploadCallbackState,
                                filePickerLauncher
                            )

                            // Assigned after the bridge, settings and clients are in place and
                            // before the first load; writing this state triggers recomposition so
                            // the loop and handlers can use the view.
                            webViewRef = this

                            // Launch page pre loading workflow
                            loadTargetExamUrl(this, uiState.currentUrl)
                        }
                    },
                    update = { view ->
                        // Resync dynamic configuration paste options without reconstructing layout
                        view.isLongClickable = !uiState.config.blockCopyPasteInExam
                    }
                )
            }
        }
    }

    // Overlays / Modals presentation controls
    // 1. Render Javascript alerts (window.alert or window.confirm pop-ups)
    val currentPromptState = jsDialogPrompt
    // Each button and the dismissal resolve the held result exactly once and then clear the state;
    // dismissing cancels, so a page's confirm() receives false.
    if (currentPromptState != null) {
        AlertDialog(
            onDismissRequest = {
                currentPromptState.result.cancel()
                jsDialogPrompt = null
            },
            title = { Text("Pesan Situs", style = MaterialTheme.typography.titleMedium) },
            text = { Text(currentPromptState.message, style = MaterialTheme.typography.bodyMedium) },
            confirmButton = {
                Button(
                    onClick = {
                        currentPromptState.result.confirm()
                        jsDialogPrompt = null
                    }
                ) {
                    // A confirm prompt gets an affirmative label and a cancel button, an alert
                    // only an OK button.
                    Text(if (currentPromptState.isConfirm) "Ya, Lanjutkan" else "OK")
                }
            },
            dismissButton = if (currentPromptState.isConfirm) {
                {
                    OutlinedButton(
                        onClick = {
                            currentPromptState.result.cancel()
                            jsDialogPrompt = null
                        }
                    ) {
                        Text("Batal")
                    }
                }
            } else null
        )
    }

    // 2. Load unlock / exit protection validation dialog
    if (showExitPinDialog) {
        // The first lambda hides the dialog and calls onAuthorizedExitExam, the second only hides
        // it; the proctor PIN, cached sheet PINs and the failure callback are passed through as
        // given.
        ExitExamPinDialog(
            uiState.config.proctorPin,
            uiState.config.cachedGoogleSheetPins,
            {
                // Hidden before exiting so the dialog is not still showing if this screen stays
                // composed.
                showExitPinDialog = false
                onAuthorizedExitExam()
            },
            { showExitPinDialog = false },
            onFailedExitAttempt
        )
    }

    // Dialog konfirmasi tombol Keluar (X) langsung bagi peserta ujian yang sudah tuntas / di halaman lobby
    if (showConfirmExitDialog) {
        // Confirming here calls the same onAuthorizedExitExam as the PIN path, but without any
        // PIN.
        AlertDialog(
            onDismissRequest = { showConfirmExitDialog = false },
            title = { Text("Konfirmasi Keluar", style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)) },
            text = {
                Text(
                    "Apakah Anda yakin ingin logout dari aplikasi CBT dan kembali ke Pemilihan Server / Browser?",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirmExitDialog = false
                        onAuthorizedExitExam()
                    },
                    modifier = Modifier.testTag("confirm_exit_to_lobby_button")
                ) {
                    Text("Ya, Keluar")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showConfirmExitDialog = false },
                    modifier = Modifier.testTag("confirm_stay_on_page_button")
                ) {
                    Text("Tetap di Halaman")
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Filled.Security,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(28.dp)
                )
            }
        )
    }
    // 3. Render explicit Screen Pin disclosure dialog if not secured yet
    if (!uiState.telemetry.isScreenPinned && uiState.isExamPageLocked && uiState.config.enforceLockTask) {
        // Shown while the screen is unpinned, the page is locked and lock task is enforced; the
        // empty dismiss handler keeps back presses and outside taps from closing it, so it goes
        // away only when that state changes.
        AlertDialog(
            onDismissRequest = { /* User must actively confirm to proceed */ },
            title = {
                Text(
                    text = "Peringatan: Keamanan Layar Ujian",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                )
            },
            text = {
                Text(
                    text = "Aktivitas browser CBT ini diawasi oleh tim proktur. Tindakan mencoba keluar dari layar, mengganti aplikasi, membuka overlay, atau membelah layar akan mengakibatkan peringatan pelanggaran dan dapat memicu sesi terkunci otomatis.",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                Button(
                    onClick = onRequestScreenPinning,
                    modifier = Modifier.fillMaxWidth().testTag("pin_screen_got_it_dialog_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                ) {
                    Text("Saya Mengerti & Amankan Layar")
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Filled.PushPin,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(28.dp)
                )
            }
        )
    }
}

/**
 * Premium Kiosk Mode fixed top command hud bar
 */
@Composable
private fun ExamKioskTopBar(
    isLocked: Boolean,
    onReloadClick: () -> Unit,
    onExitClick: () -> Unit
) {
    // Padded by the status bar insets so the bar is not drawn under the system status bar.
    Surface(
        modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp
    ) {
        // SpaceBetween places the lock icon at the start and the reload and exit actions at the
        // end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Lock status icon
            Icon(
                imageVector = if (isLocked) Icons.Filled.Lock else Icons.Filled.LockOpen,
                contentDescription = if (isLocked) "Terkunci" else "Belum Terkunci",
                modifier = Modifier.size(24.dp).testTag("hud_lock_icon"),
                tint = if (isLocked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Action buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Refresh/Reload button
                IconButton(
                    onClick = onReloadClick,
                    modifier = Modifier
                        .size(40.dp)
                        .testTag("webview_reload_button")
                ) {
                    // Reload only calls onReloadClick; the choice of which URL to load is made by
                    // the caller.
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "Refresh Muat Halaman",
                        tint = MaterialTheme.colorScheme.secondary
                    )
                }

                // Exit button
                Button(
                    onClick = onExitClick,
                    modifier = Modifier
                        .height(36.dp)
                        .testTag("exit_exam_button"),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    // One line only, so the button keeps its fixed 36 dp height.
                    Text(
                        "Keluar",
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.ExtraBold),
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Splits a second count into hours, minutes and seconds with integer division: 3725 gives 1, 2 and
 * 5, formatted as "01:02:05". Hours are not wrapped at 24, so 90000 gives "25:00:00", and
 * Locale.US keeps the digits ASCII whatever the device locale.
 */
private fun formatElapsedSeconds(totalSeconds: Long): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
}
