package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.ExamPreferencesRepository
import com.example.data.examDataStore
import com.example.model.ExamScreenState
import com.example.security.ExamSecurityController
import com.example.viewmodel.ExamBrowserViewModel
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs before the activity starts: empty settings (the DataStore outlives a test in this JVM) and
 * an online Wi-Fi network (Robolectric's default network has no internet capability).
 */
fun freshDeviceRule() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            runBlocking { context.examDataStore.edit { it.clear() } }
            val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            base.evaluate()
        }
    }
}

/**
 * Lets the splash run its 2.65 s course; the lobby shows after it. Then waits for the start-up
 * syncs, which name the real sheet host (the test hosts file sends it to this machine, so they
 * fail), and for their saves to land.
 */
fun AndroidComposeTestRule<*, MainActivity>.passSplash() {
    advance(3_000)
    waitUntil(10_000) { viewModel.uiState.value.let { !it.versionState.isSyncing && it.config.lastSyncStatus != null } }
    settled()
}

/** Waits until what is stored is what the screen holds, so no older save lands after a change. */
fun AndroidComposeTestRule<*, MainActivity>.settled() = waitUntil(5_000) {
    runBlocking { ExamPreferencesRepository(activity).examConfigFlow.first() } == viewModel.uiState.value.config
}

/** Moves both clocks: Compose effects (telemetry poll, splash) and the main looper (exam timer). */
fun AndroidComposeTestRule<*, MainActivity>.advance(millis: Long) {
    mainClock.advanceTimeBy(millis)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    waitForIdle()
}

/** The 6 s grace after a pinning request runs on wall time, which Robolectric does not move. */
fun expirePinningGrace() {
    ExamSecurityController::class.java.getDeclaredField("lastPinRequestTimestamp").apply { isAccessible = true }.setLong(null, 0L)
}

/** The ViewModel that MainActivity's `by viewModels` made. */
val AndroidComposeTestRule<*, MainActivity>.viewModel: ExamBrowserViewModel
    get() = ViewModelProvider(activity)[ExamBrowserViewModel::class.java]

fun AndroidComposeTestRule<*, MainActivity>.clickTag(tag: String) {
    val node = onNodeWithTag(tag)
    runCatching { node.performScrollTo() } // nodes outside the lobby's scrolling column need no scroll
    node.performClick()
    waitForIdle()
}

fun AndroidComposeTestRule<*, MainActivity>.onAllNodesWithTextCount(text: String): Int =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

/** Starts the exam from the lobby, then leaves it through "Keluar" and the exit-PIN dialog. */
fun AndroidComposeTestRule<*, MainActivity>.leaveExamWithPin(pin: String) {
    clickTag("start_exam_button")
    clickTag("exit_exam_button")
    onNodeWithTag("exit_pin_input").performTextReplacement(pin)
    clickTag("exit_pin_submit_button")
    org.junit.Assert.assertEquals(ExamScreenState.LOBBY, viewModel.uiState.value.screenState)
}
