/*
 * Draws everything from one ExamBrowserUiState snapshot and sends each press to a callback. Only
 * two values live locally: the text of the last sync reply and the master PIN being typed. The two
 * sync callbacks receive a reply function, so whatever runs the sync reports back a success flag
 * and a message, and the screen shows that message under the sync buttons. The update prompt is
 * drawn outside the scrolling column, so it appears over the lobby whenever versionState reports
 * an available update.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.viewmodel.ExamBrowserUiState

/**
 * The lobby before an exam: the exam URL, device readiness, sync status and violations log, with
 * a control for each action the activity hands in.
 */
@Composable
fun LobbyScreen(
    state: ExamBrowserUiState,
    onStartExam: () -> Unit,
    onPinScreen: () -> Unit,
    onClearWebViewData: () -> Unit,
    onResetUrl: () -> Unit,
    onClearLogs: () -> Unit,
    onDismissBanner: () -> Unit,
    onOpenExitDialog: () -> Unit,
    onSyncCloudPin: ((Boolean, String) -> Unit) -> Unit,
    onSyncCloudVersion: ((Boolean, String) -> Unit) -> Unit,
    onDismissUpdatePrompt: () -> Unit,
    onSaveMasterPin: (String) -> Unit,
) {
    // Set only by the reply handed to a sync callback. The success flag is ignored, so failures
    // and successes are shown the same way. Both sync buttons share this slot, so the latest reply
    // wins. Being remembered, it is lost when the lobby leaves composition.
    var syncResultMessage by remember { mutableStateOf<String?>(null) }
    // The typed text goes to onSaveMasterPin unchanged, with no trimming or checks here, and the
    // field is not cleared after saving.
    var masterPinInput by remember { mutableStateOf("") }
    val telemetry = state.telemetry

    Surface(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
    // Scrolls because the lobby plus a long violation log can be taller than the screen.
    // safeDrawingPadding keeps the content clear of system bars and cutouts.
    Column(
        modifier = Modifier
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("lobby_screen"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Lobby Ujian CBT", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

        // Shown only while statusBanner is non-null. Hiding it depends on onDismissBanner clearing
        // that value in state.
        state.statusBanner?.let { banner ->
            Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth().testTag("lobby_status_banner")) {
                Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(banner, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSecondaryContainer)
                    TextButton(onClick = onDismissBanner, modifier = Modifier.testTag("dismiss_banner_button")) { Text("Tutup") }
                }
            }
        }

        Text("Alamat Ujian: ${state.currentUrl}", modifier = Modifier.testTag("lobby_exam_url"))
        // These telemetry lines change only when a new state carrying new telemetry arrives.
        Text("Kunci Layar: ${if (telemetry.isScreenPinned) "Aktif" else "Tidak Aktif"}", modifier = Modifier.testTag("lobby_pinned_status"))
        Text("Jaringan: ${telemetry.networkTypeLabel}", modifier = Modifier.testTag("lobby_network_status"))
        // Reads, for example, "Baterai: 80% (mengisi)" while charging and "Baterai: 80%"
        // otherwise.
        Text(
            "Baterai: ${telemetry.batteryPercentage}%${if (telemetry.isCharging) " (mengisi)" else ""}",
            modifier = Modifier.testTag("lobby_battery_status")
        )

        Button(onClick = onStartExam, modifier = Modifier.fillMaxWidth().testTag("start_exam_button")) { Text("Mulai Ujian") }
        OutlinedButton(onClick = onPinScreen, modifier = Modifier.fillMaxWidth().testTag("pin_screen_button")) { Text("Kunci Layar (Screen Pinning)") }
        OutlinedButton(onClick = onClearWebViewData, modifier = Modifier.fillMaxWidth().testTag("clear_webview_data_button")) { Text("Bersihkan Data WebView") }
        OutlinedButton(onClick = onResetUrl, modifier = Modifier.fillMaxWidth().testTag("reset_url_button")) { Text("Reset Alamat Ujian") }

        // Shows the stored last sync status, or the "Belum disinkronkan" text while that status is
        // null.
        Text("Sinkron PIN: ${state.config.lastSyncStatus ?: "Belum disinkronkan"}", modifier = Modifier.testTag("lobby_pin_sync_status"))
        // A version sync message, when present, replaces the current-version line. "Versi
        // aplikasi: v1.2" appears only while syncMessage is null.
        Text(state.versionState.syncMessage ?: "Versi aplikasi: v${state.versionState.currentVersion}", modifier = Modifier.testTag("lobby_version_status"))
        OutlinedButton(
            onClick = { onSyncCloudPin { _, message -> syncResultMessage = message } },
            modifier = Modifier.fillMaxWidth().testTag("sync_pin_button")
        ) { Text("Sinkron PIN dari Google Sheets") }
        OutlinedButton(
            onClick = { onSyncCloudVersion { _, message -> syncResultMessage = message } },
            modifier = Modifier.fillMaxWidth().testTag("sync_version_button")
        ) { Text("Cek Versi Aplikasi") }
        // Absent until the first sync reply arrives. AppStart waits for this tag to know the PIN
        // sync is done.
        syncResultMessage?.let { Text(it, modifier = Modifier.testTag("sync_result_text")) }

        OutlinedTextField(
            value = masterPinInput,
            onValueChange = { masterPinInput = it },
            label = { Text("Master PIN baru") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("master_pin_input")
        )
        OutlinedButton(onClick = { onSaveMasterPin(masterPinInput) }, modifier = Modifier.fillMaxWidth().testTag("save_master_pin_button")) { Text("Simpan Master PIN") }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The count in the heading follows violations.size. Entries below appear in the list's
            // own order, each in the error color as "time title: detail".
            Text("Log Pelanggaran (${state.violations.size})", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            TextButton(onClick = onClearLogs, modifier = Modifier.testTag("clear_logs_button")) { Text("Hapus Log") }
        }
        state.violations.forEach { violation ->
            Text(
                "${violation.timeFormatted} ${violation.type.title}: ${violation.detail}",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("violation_item")
            )
        }

        // Opens the exit confirmation instead of finishing directly. In MainActivityTest, the app
        // finishes only after confirm_exit_app_button is pressed.
        Button(onClick = onOpenExitDialog, modifier = Modifier.fillMaxWidth().testTag("exit_app_button")) { Text("Keluar Aplikasi") }
    }
    }

    // Stays up while updateAvailable is true. Its only button and any outside dismissal both call
    // onDismissUpdatePrompt, which must clear that flag to hide the prompt. The text falls back to
    // the latest version number when syncMessage is null.
    if (state.versionState.updateAvailable) {
        AlertDialog(
            onDismissRequest = onDismissUpdatePrompt,
            title = { Text("Pembaruan Tersedia") },
            text = { Text(state.versionState.syncMessage ?: "Versi ${state.versionState.latestVersion} tersedia.") },
            confirmButton = {
                TextButton(onClick = onDismissUpdatePrompt, modifier = Modifier.testTag("dismiss_update_button")) { Text("Nanti") }
            }
        )
    }
}
