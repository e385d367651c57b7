/*
 * Tests MainActivity under Robolectric from launch to exit. It covers window flags and the splash,
 * lobby buttons, and monitoring during a locked exam. Each test begins on a fresh device and
 * presses controls by test tag. It moves fake time forward so that timed checks pick up changes.
 * It then checks view model state, toasts, started intents and lock-task mode.
 */
package com.example

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.CookieManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.example.model.ExamScreenState
import com.example.model.SecurityViolationType
import com.example.security.ExamSecurityController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * Order 0 makes the device rule wrap the activity rule, so the device is reset before
     * MainActivity launches.
     */
    @get:Rule(order = 0)
    val device = freshDeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = rule.viewModel
    private val state get() = vm.uiState.value
    /**
     * Fetched through the activity on each read, so the shadow's lock task state can be changed in
     * a test.
     */
    private val activityManager get() = rule.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /** Starts an exam on a page that locks the session (its URL holds /ujian). */
    private fun startLockedExam() {
        rule.runOnUiThread { vm.updateExamUrlInput("cbt.school.example/ujian") }
        rule.settled()
        rule.clickTag("start_exam_button")
        rule.waitForIdle()
        // Fails at once if the page did not lock, since callers assume a locked session.
        assertTrue(state.isExamPageLocked)
    }

    @Test
    fun opensWithSecureWindowThenSplashThenLobby() {
        val flags = rule.activity.window.attributes.flags
        // Both flags are already set while the splash is still showing.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        rule.onNodeWithTag("cbt_splash_screen").assertExists()
        rule.passSplash()
        rule.onNodeWithTag("cbt_splash_screen").assertDoesNotExist()
        rule.onNodeWithTag("lobby_screen").assertExists()
    }

    @Test
    fun lobbyShowsUrlTelemetryViolationsAndDismissableBanner() {
        rule.passSplash()
        startLockedExam()
        // Logs a failed PIN during the exam, then returns to the lobby so the lobby lists it.
        rule.runOnUiThread {
            vm.recordFailedExitPinAttempt(2)
            vm.exitExamToLobby()
        }
        rule.onNodeWithTag("lobby_exam_url").assertExists()
        rule.onNodeWithText("Alamat Ujian: https://cbt.school.example/ujian").assertExists()
        rule.onNodeWithText("Jaringan: ${state.telemetry.networkTypeLabel}").assertExists()
        rule.onNodeWithText("Baterai: ${state.telemetry.batteryPercentage}%", substring = true).assertExists()
        // Reads "Aktif" because starting the locked exam pinned the screen.
        rule.onNodeWithText("Kunci Layar: Aktif").assertExists()
        // single() requires exactly one violation, the failed PIN.
        val violation = state.violations.single()
        rule.onNodeWithText("${violation.timeFormatted} PIN Keluar Salah: ${violation.detail}").assertExists()
        rule.onNodeWithText("Sinkron PIN: ${state.config.lastSyncStatus ?: "Belum disinkronkan"}").assertExists()

        // Changing the URL from the lobby raises a banner naming the URL with a scheme added.
        rule.runOnUiThread { vm.updateExamUrlInput("cbt.school.example/home") }
        rule.onNodeWithText("Alamat server CBT diperbarui ke https://cbt.school.example/home").assertExists()
        rule.clickTag("dismiss_banner_button")
        rule.onNodeWithTag("lobby_status_banner").assertDoesNotExist()
    }

    @Test
    fun pinButtonsRequestScreenPinning() {
        rule.passSplash()
        rule.clickTag("pin_screen_button")
        assertTrue(ExamSecurityController.isDeviceInLockTaskMode(rule.activity))
        assertEquals("Permintaan Kunci Layar (Screen Pinning) dikirim ke sistem.", ShadowToast.getTextOfLatestToast())

        startLockedExam()
        // After each unpin, 1.3 seconds of fake time must reveal a button that pins again: first
        // the banner's button, then the dialog's.
        rule.activity.stopLockTask()
        rule.advance(1_300)
        rule.clickTag("pin_screen_banner_button")
        assertTrue(ExamSecurityController.isDeviceInLockTaskMode(rule.activity))
        rule.activity.stopLockTask()
        rule.advance(1_300)
        rule.clickTag("pin_screen_got_it_dialog_button")
        assertTrue(ExamSecurityController.isDeviceInLockTaskMode(rule.activity))
    }

    @Test
    fun clearWebViewDataResetUrlAndClearLog() {
        rule.passSplash()
        // The cookie is set first to prove that the clear button removes cookies.
        CookieManager.getInstance().setCookie("https://cbt.school.example", "sesi=1")
        rule.clickTag("clear_webview_data_button")
        assertNull(CookieManager.getInstance().getCookie("https://cbt.school.example"))
        assertEquals("Cache, histori, dan cookie WebView berhasil dibersihkan.", ShadowToast.getTextOfLatestToast())

        rule.runOnUiThread { vm.updateExamUrlInput("other.example/cbt") }
        rule.clickTag("reset_url_button")
        // Reset restores the default exam URL from ExamConfig.
        assertEquals("https://cbt-portal.example/cbt/home", state.currentUrl)
        rule.onNodeWithText("Alamat server CBT diperbarui ke https://cbt-portal.example/cbt/home").assertExists()

        startLockedExam()
        // Creates one violation for the clear button to remove.
        rule.runOnUiThread { vm.recordFailedExitPinAttempt(1); vm.exitExamToLobby() }
        rule.clickTag("clear_logs_button")
        assertTrue(state.violations.isEmpty())
        rule.onNodeWithText("Riwayat catatan pelanggaran telah direset.").assertExists()
    }

    @Test
    fun exitAppAsksFirstThenFinishes() {
        rule.passSplash()
        // Back in the lobby opens the exit confirmation, and cancelling it keeps the activity
        // running.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.clickTag("cancel_exit_app_button")
        assertFalse(rule.activity.isFinishing)
        rule.clickTag("exit_app_button")
        rule.clickTag("confirm_exit_app_button")
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun monitoringLogsUnpinningAndMultiWindowDuringLockedExam() {
        rule.passSplash()
        // Pinning done by the system, not by the app, still shows in telemetry after one check
        // interval.
        shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED)
        rule.advance(1_300)
        assertTrue(state.telemetry.isScreenPinned)

        startLockedExam()
        // Once the grace period is over, unpinning during a locked exam is logged.
        expirePinningGrace()
        rule.activity.stopLockTask()
        rule.advance(1_300)
        assertEquals(SecurityViolationType.SCREEN_PINNING_EXITED, state.violations.first().type)

        // Multi-window mode is logged on the next check, 1.3 seconds later.
        shadowOf(rule.activity).setInMultiWindowMode(true)
        rule.advance(1_300)
        assertEquals(SecurityViolationType.MULTI_WINDOW_DETECTED, state.violations.first().type)
        // A further check while still in multi-window mode adds no second entry.
        rule.advance(1_300)
        assertEquals(1, state.violations.count { it.type == SecurityViolationType.MULTI_WINDOW_DETECTED })
        // The mode-change callback also warns with its own toast.
        rule.activity.onMultiWindowModeChanged(true, Configuration())
        assertEquals("Mode layar ganda/split dicegah saat ujian!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lockedExamBlocksObscuredTouchesAndComesBackWhenLeft() {
        rule.passSplash()
        startLockedExam()
        expirePinningGrace()
        val now = SystemClock.uptimeMillis()
        // A touch flagged as passing through a window drawn over the app.
        val obscured = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
            arrayOf(MotionEvent.PointerProperties().apply { id = 0 }), arrayOf(MotionEvent.PointerCoords()),
            0, 0, 1f, 1f, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        // A return of true means the activity consumed the obscured touch.
        assertTrue(rule.activity.dispatchTouchEvent(obscured))
        assertEquals("PERINGATAN: Aplikasi mengambang dicegah saat ujian!", ShadowToast.getTextOfLatestToast())

        rule.activity.stopLockTask()
        rule.advance(1_300)
        // Leaving the app while locked brings the activity back to the front and pins again.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(rule.activity)
        val back = shadowOf(rule.activity).nextStartedActivity
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertEquals("Pindah aplikasi dicegah selama ujian berlangsung!", ShadowToast.getTextOfLatestToast())
        assertTrue(ExamSecurityController.isDeviceInLockTaskMode(rule.activity))

        expirePinningGrace()
        rule.activity.stopLockTask()
        rule.advance(1_300)
        // Stopping the activity, moving it to CREATED, also restarts MainActivity and pins again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertEquals(MainActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)
        assertTrue(ExamSecurityController.isDeviceInLockTaskMode(rule.activity))

        // These protections are removed first to prove that resuming sets FLAG_SECURE again.
        rule.activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        rule.activity.window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        rule.activity.window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        // Regaining focus restores the short-edges cutout mode, and the exam stays active
        // throughout.
        rule.activity.onWindowFocusChanged(true)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, rule.activity.window.attributes.layoutInDisplayCutoutMode)
        assertEquals(ExamScreenState.EXAM_ACTIVE, state.screenState)
    }
}
