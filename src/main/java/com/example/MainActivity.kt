/*
 * Hosts a Compose exam browser that moves from a splash screen to a lobby and then to a locked
 * exam web view, depending on the screenState in the view model's uiState. Window security flags
 * and immersive kiosk mode are set at startup. They are set again by LaunchedEffect blocks when
 * the config or screen state changes, and again from onResume and onWindowFocusChanged. The touch,
 * multi-window, leave-hint and onStop overrides read uiState.value directly and act only during an
 * active, page-locked exam. Of these, the touch, leave-hint and onStop paths return early while
 * isPinningDialogActiveOrRecent is true, so they do not fight the system pinning prompt. Telemetry
 * is polled every 1200 ms and passed to updateTelemetry, and its isScreenPinned value later
 * decides whether pinning is requested again and whether the hard cage is enabled.
 */
package com.example

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.ExamPreferencesRepository
import com.example.model.ExamScreenState
import com.example.security.ExamSecurityController
import com.example.ui.CbtSplashScreen
import com.example.ui.ConfirmExitAppDialog
import com.example.ui.ExamWebViewScreen
import com.example.ui.LobbyScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.ExamBrowserViewModel
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * The lazy delegate delays reading applicationContext until the view model factory first needs
     * the repository, which happens after the activity is attached.
     */
    private val preferencesRepository by lazy {
        ExamPreferencesRepository(applicationContext)
    }

    /**
     * The factory runs only when the activity's ViewModelStore has no ExamBrowserViewModel yet. An
     * instance kept across a configuration change is reused, together with the repository it was
     * built with.
     */
    private val viewModel: ExamBrowserViewModel by viewModels {
        ExamBrowserViewModel.provideFactory(preferencesRepository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Enable edge-to-edge layout
        enableEdgeToEdge()

        // Apply security flags on startup (prevent screenshots, enable FLAG_SECURE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Both protections are hardcoded to true here, before any uiState has been collected, so
        // the window is protected from the first frame. The first LaunchedEffect later replaces
        // these with the configured values.
        ExamSecurityController.applyWindowSecurityFlags(
            this,
            blockScreenshots = true,
            blockFloatingApps = true
        )

        setContent {
            MyApplicationTheme(darkTheme = true) {
                // Plain remember survives recomposition but not activity recreation. After a
                // recreation, the dialog starts hidden and the splash screen is shown again.
                var showExitAppDialog by remember { mutableStateOf(false) }
                var showSplashScreen by remember { mutableStateOf(true) }
                
                // Collect real-time state from ViewModel
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                // Intercept physical Back Button press
                BackHandler(enabled = showSplashScreen || uiState.screenState == ExamScreenState.LOBBY) {
                    // While the splash screen is showing, the handler is enabled but does nothing,
                    // so Back is consumed and cannot finish the activity. In the lobby, Back opens
                    // the exit dialog. During an active exam this handler is disabled.
                    if (!showSplashScreen) {
                        // Display confirmation dialog to exit app safely
                        showExitAppDialog = true
                    }
                }

                // Dynamically set screenshot-blocking flags if config changes at runtime
                LaunchedEffect(uiState.config.blockScreenshots, uiState.config.blockFloatingApps, uiState.screenState) {
                    // This effect restarts whenever either config flag or the screen state
                    // changes. Kiosk mode is switched on only for EXAM_ACTIVE, so moving back to
                    // LOBBY turns it off.
                    ExamSecurityController.applyWindowSecurityFlags(
                        this@MainActivity,
                        uiState.config.blockScreenshots,
                        uiState.config.blockFloatingApps
                    )
                    ExamSecurityController.setImmersiveKioskMode(
                        this@MainActivity,
                        uiState.screenState == ExamScreenState.EXAM_ACTIVE
                    )
                }

                // Periodically read telemetry from OS API
                LaunchedEffect(uiState.config.blockScreenshots, uiState.config.blockFloatingApps, uiState.screenState) {
                    // The loop never exits by itself. It is cancelled at delay when any key
                    // changes or the composition leaves, and a key change restarts it with an
                    // immediate fresh reading.
                    while (true) {
                        // Read the OS Telemetry
                        val latestTelemetry = ExamSecurityController.readDeviceTelemetry(
                            this@MainActivity,
                            uiState.config.blockScreenshots,
                            uiState.config.blockFloatingApps
                        )
                        viewModel.updateTelemetry(latestTelemetry)

                        // Poll every 1.2 seconds
                        delay(1200)
                    }
                }

                // Enhanced UI navigation:
                if (showSplashScreen) {
                    // Nothing here sets showSplashScreen back to true, so the splash screen
                    // appears once per composition.
                    CbtSplashScreen {
                        showSplashScreen = false
                    }
                } else {
                    when (uiState.screenState) {
                        ExamScreenState.LOBBY -> {
                            // In onStartExam the order matters. Flags, kiosk mode without the hard
                            // cage, and optional pinning are applied before startExamSession
                            // changes the state. When the state becomes EXAM_ACTIVE, the last
                            // LaunchedEffect applies the hard cage.
                            LobbyScreen(
                                state = uiState,
                                onStartExam = {
                                    // Lock down the device before starting the exam
                                    ExamSecurityController.applyWindowSecurityFlags(
                                        this,
                                        uiState.config.blockScreenshots,
                                        uiState.config.blockFloatingApps
                                    )
                                    ExamSecurityController.setImmersiveKioskMode(this, true, enableHardCage = false)
                                    if (uiState.config.enforceLockTask) {
                                        ExamSecurityController.startScreenPinning(this)
                                    }
                                    viewModel.startExamSession()
                                },
                                onPinScreen = {
                                    val isPinned = ExamSecurityController.startScreenPinning(this)
                                    if (isPinned) {
                                        // The toast appears only when startScreenPinning reports
                                        // that the request was made. If it returns false, nothing
                                        // is shown.
                                        Toast.makeText(this, "Permintaan Kunci Layar (Screen Pinning) dikirim ke sistem.", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                onClearWebViewData = {
                                    clearAllWebViewSessionData()
                                },
                                onResetUrl = {
                                    viewModel.resetToDefaultCbtUrl()
                                },
                                onClearLogs = {
                                    viewModel.clearViolationsLog()
                                },
                                onDismissBanner = {
                                    viewModel.dismissStatusBanner()
                                },
                                onOpenExitDialog = {
                                    showExitAppDialog = true
                                },
                                onSyncCloudPin = { callback ->
                                    viewModel.syncPinsFromGoogleSheet { success, message -> callback(success, message) }
                                },
                                onSyncCloudVersion = { callback ->
                                    viewModel.syncVersionFromGoogleSheet { success, message -> callback(success, message) }
                                },
                                onDismissUpdatePrompt = {
                                    viewModel.dismissUpdatePrompt()
                                },
                                onSaveMasterPin = { newPin ->
                                    viewModel.updateMasterPin(newPin)
                                },
                            )
                        }

                        ExamScreenState.EXAM_ACTIVE -> {
                            // Each web view event is forwarded directly to the matching view model
                            // method. Only the unlock, exit and overlay callbacks also touch the
                            // window or the pinning state.
                            ExamWebViewScreen(
                                uiState = uiState,
                                onRequestScreenPinning = {
                                    ExamSecurityController.startScreenPinning(this)
                                },
                                onFloatingOverlayDetected = {
                                    handleDetectedFloatingOverlay()
                                },
                                onPageStarted = { url ->
                                    viewModel.onWebPageStarted(url)
                                },
                                onPageProgress = { progress ->
                                    viewModel.onWebPageProgress(progress)
                                },
                                onPageFinished = { url, title ->
                                    viewModel.onWebPageFinished(url, title)
                                },
                                onPageError = { errorDesc ->
                                    viewModel.onWebPageError(errorDesc)
                                },
                                onAdjustZoom = { zoom ->
                                    viewModel.adjustTextZoom(zoom)
                                },
                                onUnlockSessionWithPin = { pin ->
                                    val success = viewModel.unlockSessionWithProctorPin(pin)
                                    if (success) {
                                        // Re-pin the app back in the OS after unlocking
                                        if (uiState.config.enforceLockTask) {
                                            // Pinning is requested again only when the PIN
                                            // succeeded and enforceLockTask is set. The lambda
                                            // then returns the unlock result to ExamWebViewScreen
                                            // either way.
                                            ExamSecurityController.startScreenPinning(this)
                                        }
                                    }
                                    success
                                },
                                onAuthorizedExitExam = {
                                    ExamSecurityController.stopScreenPinning(this)
                                    ExamSecurityController.setImmersiveKioskMode(this, false)
                                    viewModel.exitExamToLobby()
                                },
                                onFailedExitAttempt = { attempts ->
                                    viewModel.recordFailedExitPinAttempt(attempts)
                                },
                                onExamSessionStateChanged = { isActive, sessionName ->
                                    viewModel.onExamSessionStateChanged(isActive, sessionName)
                                },
                                onUnlockExamSession = {
                                    viewModel.unlockExamSession()
                                }
                            )
                        }
                    }
                }

                // Placement of the manual Exit App dialog if requested
                if (showExitAppDialog) {
                    // On confirm, the dialog flag is cleared before finish(). On dismiss, only the
                    // flag is cleared.
                    ConfirmExitAppDialog(
                        onConfirm = {
                            showExitAppDialog = false
                            finish()
                        },
                        onDismiss = {
                            showExitAppDialog = false
                        }
                    )
                }

                // Re-apply kiosk mode whenever the exam becomes active
                LaunchedEffect(uiState.screenState) {
                    // This effect is keyed only on screenState. Unlike the first effect, it passes
                    // enableHardCage = true explicitly, and it does nothing when the screen is the
                    // lobby.
                    if (uiState.screenState == ExamScreenState.EXAM_ACTIVE) {
                        // Re-verify correct OS kiosk status instantly
                        ExamSecurityController.setImmersiveKioskMode(this@MainActivity, true, enableHardCage = true)
                    }
                }
            }
        }
    }

    // Overlay motion interception (Floating apps/Chat heads on top of activity)
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // While the system pinning dialog is showing, or was shown recently, touches pass straight
        // through so the user can answer the prompt.
        val isPinningActive = ExamSecurityController.isPinningDialogActiveOrRecent()
        if (isPinningActive) {
            return super.dispatchTouchEvent(ev)
        }

        val state = viewModel.uiState.value
        // All three conditions must hold: a non-null event, an active exam and a locked page.
        // Otherwise the event falls through to normal dispatch at the end.
        if (ev != null && state.screenState == ExamScreenState.EXAM_ACTIVE && state.isExamPageLocked) {
            if (state.config.blockFloatingApps) {
                val isCovered = ExamSecurityController.isMotionEventObscuredByFloatingApp(ev)
                if (isCovered) {
                    // Intercept touch entirely to block the floating window
                    handleDetectedFloatingOverlay()
                    // Returning true consumes the event, so it never reaches the exam web view or
                    // any other child view.
                    return true
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * This handler is shared by the touch interception above and the web view's
     * onFloatingOverlayDetected callback, so both paths raise the same silent alert and toast.
     */
    private fun handleDetectedFloatingOverlay() {
        // Raise a security alert without sound and warn the user
        ExamSecurityController.triggerSecurityAlert(this, includeSound = false)
        Toast.makeText(this, "PERINGATAN: Aplikasi mengambang dicegah saat ujian!", Toast.LENGTH_SHORT).show()
    }

    // Custom multiwindow enforcement prevention
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        // Entering split screen during a locked exam re-applies kiosk mode with the hard cage and
        // shows a warning. Leaving multi-window mode, or entering it in the lobby, has no effect
        // here.
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        val state = viewModel.uiState.value
        if (isInMultiWindowMode && state.screenState == ExamScreenState.EXAM_ACTIVE && state.isExamPageLocked) {
            // User is in Split Screen Mode, enforce kiosk mode again
            ExamSecurityController.setImmersiveKioskMode(this, true, enableHardCage = true)
            Toast.makeText(this, "Mode layar ganda/split dicegah saat ujian!", Toast.LENGTH_SHORT).show()
        }
    }

    // Fired when user clicks Home button or Recent button
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // If they escape app with buttons, immediately bring it back
        if (ExamSecurityController.isPinningDialogActiveOrRecent()) {
            return
        }
        
        // The state is read synchronously from the StateFlow's current value, not from the
        // composed copy, so it reflects the latest view model update.
        val state = viewModel.uiState.value
        if (state.screenState == ExamScreenState.EXAM_ACTIVE && state.isExamPageLocked) {
            try {
                val bringToFrontIntent = Intent(this, MainActivity::class.java).apply {
                    // REORDER_TO_FRONT together with SINGLE_TOP brings the existing MainActivity
                    // instance forward instead of stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                // Any exception from startActivity is swallowed. The pinning request and the toast
                // that follow still run.
                startActivity(bringToFrontIntent)
            } catch (e: Exception) { }

            // Re-prompt pinning the app in OS when user leaves the app
            if (!state.telemetry.isScreenPinned) {
                // isScreenPinned comes from the last telemetry poll, so it can be up to about 1.2
                // seconds old when this check runs.
                ExamSecurityController.startScreenPinning(this)
            }
            Toast.makeText(this, "Pindah aplikasi dicegah selama ujian berlangsung!", Toast.LENGTH_SHORT).show()
        }
    }

    // Intercept the app leaving visibility
    override fun onStop() {
        super.onStop()
        if (ExamSecurityController.isPinningDialogActiveOrRecent()) {
            return
        }
        
        // Bring the exam back when it stops being visible during a locked exam
        val state = viewModel.uiState.value
        if (state.screenState == ExamScreenState.EXAM_ACTIVE && state.isExamPageLocked) {
            // When onStop comes from a configuration change, the activity is about to be
            // recreated. Relaunching or re-pinning is skipped in that case.
            if (!isChangingConfigurations) {
                // Bring task to front immediately upon exit trigger!
                try {
                    val bringToFrontIntent = Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    startActivity(bringToFrontIntent)
                } catch (e: Exception) { }

                if (!state.telemetry.isScreenPinned) {
                    ExamSecurityController.startScreenPinning(this)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // FLAG_KEEP_SCREEN_ON is added again on every resume, in addition to the call in onCreate.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Refresh secure flags when returning to the application
        val state = viewModel.uiState.value
        // The configured flags from the current state are used here rather than the hardcoded true
        // values from onCreate, so a lobby setting that turns a protection off stays off after
        // resuming.
        ExamSecurityController.applyWindowSecurityFlags(
            this,
            state.config.blockScreenshots,
            state.config.blockFloatingApps
        )
        
        // Restore immersive kiosk mode during an active exam
        if (state.screenState == ExamScreenState.EXAM_ACTIVE) {
            // The hard cage is enabled only when the last telemetry reading reports that the
            // screen is pinned. Otherwise kiosk mode is restored without it.
            ExamSecurityController.setImmersiveKioskMode(this, true, enableHardCage = state.telemetry.isScreenPinned)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val state = viewModel.uiState.value
        
        // Ensure that when immersive mode is disabled (e.g., by interactions) we enforce it back
        if (hasFocus && state.screenState == ExamScreenState.EXAM_ACTIVE) {
            // This runs only when focus is gained, not when it is lost. It restores immersive mode
            // after system UI or dialogs have taken focus during the exam.
            ExamSecurityController.setImmersiveKioskMode(this, true, enableHardCage = state.telemetry.isScreenPinned)
        }
    }

    private fun clearAllWebViewSessionData() {
        // runCatching absorbs any failure in the steps below. If a step throws, the remaining
        // steps and the success toast are skipped silently.
        runCatching {
            // A clean way to clear all web storage (cache, cookies, form data, localstorage)
            val temporaryWebView = WebView(this)
            // Passing true also removes the disk cache files, which are shared by the app's
            // WebViews, not only this temporary instance.
            temporaryWebView.clearCache(true)
            temporaryWebView.clearHistory()
            temporaryWebView.clearFormData()
            // The temporary WebView is destroyed right away. It exists only to reach the cache and
            // form-data clearing calls.
            temporaryWebView.destroy()
            
            // removeAllCookies runs asynchronously with no callback here. flush then writes the
            // cookie store to persistent storage.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            // This deletes web storage data kept by WebStorage, such as localStorage and
            // databases, for every origin.
            WebStorage.getInstance().deleteAllData()
            Toast.makeText(this, "Cache, histori, dan cookie WebView berhasil dibersihkan.", Toast.LENGTH_SHORT).show()
        }
    }
}
