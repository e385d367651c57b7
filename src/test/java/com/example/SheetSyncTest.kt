package com.example

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.ExamPreferencesRepository
import com.example.data.GoogleSheetPinSyncService
import com.example.data.examDataStore
import com.example.model.isVersionNewer
import com.example.viewmodel.ExamBrowserViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import stubs.GoogleSheetStandIn

@RunWith(AndroidJUnit4::class)
class SheetSyncTest {
    /**
     * Order 0 runs outside the activity rule, so the DataStore is already empty and the network is
     * already online when MainActivity launches.
     */
    @get:Rule(order = 0)
    val device = freshDeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var standIn: GoogleSheetStandIn
    /**
     * This is a getter, so each use looks the ViewModel up again from the rule's current activity.
     */
    private val vm get() = rule.viewModel

    @Before
    fun startStandIn() {
        // The test expects only "4321" and "8765" from this file. The quoted " 8765 " must be
        // trimmed, the second column ignored, the blank row skipped and the repeated 4321 dropped.
        folder.newFile("PINS.csv").writeText("4321\n\" 8765 \",x\n\n4321\n")
        // The first row holds only empty cells and 2.5 sits in the second column, yet the version
        // read from this file must be "2.5".
        folder.newFile("VERSION.csv").writeText(",\n,2.5\n")
        // This matches the installed version 1.0, so a sync must report "synced", not "update
        // available".
        folder.newFile("SAME.csv").writeText("1.0\n")
        // Blank rows and empty cells only, which the service must reject for both PINs and version
        // with its "kosong" messages.
        folder.newFile("EMPTY.csv").writeText("\n,\n")
        // Port 0 lets the system pick a free port, and sheet() reads it back through port().
        standIn = GoogleSheetStandIn(0, folder.root.toPath())
        rule.passSplash()
    }

    private fun settled() = rule.settled()

    @After
    fun stopStandIn() = standIn.stop()

    private fun sheet(id: String) = "http://127.0.0.1:${standIn.port()}/spreadsheets/d/$id/edit?usp=sharing"

    private fun syncPinsFromLobby(expectedResult: String) {
        // Waiting for stored and on-screen config to agree first keeps an older save from landing
        // after the click.
        settled()
        rule.clickTag("sync_pin_button")
        // Polls for up to 10 s until some node contains the expected result text as a substring.
        rule.waitUntil(10_000) { rule.onAllNodesWithTextCount(expectedResult) > 0 }
    }

    @Test
    fun syncPinsFromLobbyCachesThemAndFailureKeepsThem() {
        rule.runOnUiThread { vm.updateGoogleSheetUrl(sheet("PINS")) }
        syncPinsFromLobby("Tersinkron: 2 PIN")
        val config = vm.uiState.value.config
        assertEquals(listOf("4321", "8765"), config.cachedGoogleSheetPins)
        assertEquals("PIN berhasil disinkronkan", vm.uiState.value.statusBanner)
        assertEquals("the lobby shows no synced PIN", 0, rule.onAllNodesWithTextCount("4321"))
        // The synced PIN works as the exit PIN even with spaces around it; leaveExamWithPin checks
        // that the screen is back in the lobby.
        rule.leaveExamWithPin(" 8765 ")

        rule.runOnUiThread { vm.updateGoogleSheetUrl(sheet("EMPTY")) }
        // A failed sync must keep the PINs cached by the last good one and store the failure text
        // as lastSyncStatus.
        syncPinsFromLobby("Gagal: Sheet PIN kosong")
        assertEquals(listOf("4321", "8765"), vm.uiState.value.config.cachedGoogleSheetPins)
        assertEquals("Gagal: Sheet PIN kosong", vm.uiState.value.config.lastSyncStatus)
    }

    @Test
    fun startupSyncUsesTheSavedSheetOnlyWhileSyncIsEnabled() {
        // restart() builds a second ViewModel on the same DataStore, as an app start would, and
        // advances 200 ms so its start-up work begins.
        fun restart() = ExamBrowserViewModel(ExamPreferencesRepository(rule.activity)).also { rule.advance(200) }
        // A ViewModel of its own is outside the screen's idling, so time is moved by hand.
        fun waitFor(condition: () -> Boolean) = repeat(200) { if (!condition()) { Thread.sleep(50); rule.advance(50) } }
        rule.runOnUiThread { vm.saveProctorConfig(vm.uiState.value.config.copy(googleSheetUrl = sheet("PINS"), isGoogleSheetSyncEnabled = false)) }
        settled()
        val disabled = restart()
        waitFor { !disabled.uiState.value.versionState.isSyncing }
        Thread.sleep(500) // a PIN sync from the stand-in would be done by now
        rule.advance(50)
        // Sync stays off and nothing is cached, because the setup's start-up syncs hit an
        // unreachable host and the restart must not use the saved sheet.
        assertEquals(false to emptyList<String>(), disabled.uiState.value.config.let { it.isGoogleSheetSyncEnabled to it.cachedGoogleSheetPins })

        rule.runOnUiThread { vm.toggleGoogleSheetSync(true) }
        settled()
        val enabled = restart()
        waitFor { enabled.uiState.value.config.cachedGoogleSheetPins.isNotEmpty() }
        assertEquals(listOf("4321", "8765"), enabled.uiState.value.config.cachedGoogleSheetPins)
        assertEquals(sheet("PINS"), enabled.uiState.value.config.googleSheetUrl)
    }

    @Test
    fun syncVersionShowsUpdatePromptOrSyncedOrFailure() {
        // Taken once, so each later save differs only in versionGoogleSheetUrl.
        val config = vm.uiState.value.config
        rule.runOnUiThread { vm.saveProctorConfig(config.copy(versionGoogleSheetUrl = sheet("VERSION"))) }
        settled()
        rule.clickTag("sync_version_button")
        rule.waitUntil(10_000) { rule.onAllNodesWithTextCount("Pembaruan Tersedia") > 0 }
        // VERSION gives 2.5, which is newer than the installed 1.0, so the update prompt shows
        // both numbers.
        rule.onNodeWithTag("sync_result_text").assertTextEquals("Pembaruan tersedia: Versi 2.5 (Versi Anda: 1.0)")
        rule.clickTag("dismiss_update_button")
        rule.onNodeWithText("Pembaruan Tersedia").assertDoesNotExist()

        rule.runOnUiThread { vm.saveProctorConfig(config.copy(versionGoogleSheetUrl = sheet("SAME"))) }
        settled()
        rule.clickTag("sync_version_button")
        rule.waitUntil(10_000) { rule.onAllNodesWithTextCount("Versi 1.0 Tersinkron (Google Sheets: 1.0)") > 0 }
        assertFalse(vm.uiState.value.versionState.updateAvailable)

        rule.runOnUiThread { vm.saveProctorConfig(config.copy(versionGoogleSheetUrl = sheet("MISSING"))) }
        settled()
        rule.clickTag("sync_version_button")
        // A 404 leaves the state neither syncing nor synced, and the result text falls back to the
        // plain app version.
        rule.waitUntil(10_000) { !vm.uiState.value.versionState.isSyncing && !vm.uiState.value.versionState.isSynced }
        rule.onNodeWithTag("sync_result_text").assertTextEquals("Versi aplikasi: v1.0")
    }

    @Test
    fun masterPinIsSavedOnlyWithThreeCharactersAndPersists() {
        val before = vm.uiState.value.config.proctorPin
        // With its spaces removed this entry is two characters long, and saving it must leave the
        // PIN unchanged.
        rule.onNodeWithTag("master_pin_input").performTextReplacement(" 99 ")
        rule.clickTag("save_master_pin_button")
        assertEquals(before, vm.uiState.value.config.proctorPin)

        rule.onNodeWithTag("master_pin_input").performTextReplacement(" 5555 ")
        rule.clickTag("save_master_pin_button")
        rule.waitForIdle()
        // The spaces around " 5555 " are dropped before saving.
        assertEquals("5555", vm.uiState.value.config.proctorPin)
        assertEquals("Master PIN diperbarui ke: 5555", vm.uiState.value.statusBanner)
        rule.leaveExamWithPin("5555")

        // A fresh repository on the same DataStore, as after a restart, reads what was saved.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(5_000) { runBlocking { ExamPreferencesRepository(rule.activity).examConfigFlow.first().proctorPin } == "5555" }
        // After recreation the screen's ViewModel holds the saved PIN as well.
        assertEquals("5555", rule.viewModel.uiState.value.config.proctorPin)
    }

    @Test
    fun settingsReadBackSavedValuesAndDefaultsForInvalidOnes() = runBlocking {
        val repository = ExamPreferencesRepository(rule.activity)
        val saved = repository.examConfigFlow.first().copy(
            examUrl = "https://cbt.school.example/ujian", googleSheetUrl = sheet("PINS"),
            versionGoogleSheetUrl = sheet("VERSION"), maxAllowedViolations = 25, enforceLockTask = false
        )
        repository.saveExamConfig(saved)
        // A new repository reads back from storage: 25 allowed violations comes back as 10 and
        // every other field as saved.
        assertEquals(saved.copy(maxAllowedViolations = 10), ExamPreferencesRepository(rule.activity).examConfigFlow.first())
        repository.saveExamConfig(saved.copy(proctorPin = " 12 "))
        // The repository trims a PIN but does not apply the length rule of the save button.
        assertEquals("a short PIN reads back as saved", "12", repository.examConfigFlow.first().proctorPin)

        // Writes straight to the DataStore, bypassing the repository, to store blank values it
        // would not produce itself.
        rule.activity.examDataStore.edit {
            it[stringPreferencesKey("proctor_pin")] = " "
            it[stringPreferencesKey("exam_url")] = "  "
            it[stringPreferencesKey("google_sheet_url")] = " "
        }
        val read = repository.examConfigFlow.first()
        assertEquals("1234", read.proctorPin)
        assertEquals("https://cbt-school.example/cbt/home", read.examUrl)
        assertEquals("https://docs.google.com/spreadsheets/d/SPREADSHEET_ID/edit?usp=sharing", read.googleSheetUrl)
        // Keys left untouched still read back as saved.
        assertEquals(sheet("VERSION"), read.versionGoogleSheetUrl)
    }

    @Test
    fun sheetParsingRules() = runBlocking {
        assertEquals(listOf("4321", "8765"), GoogleSheetPinSyncService.fetchPinsFromSheet(sheet("PINS")).getOrThrow())
        assertEquals("2.5", GoogleSheetPinSyncService.fetchVersionFromSheet(sheet("VERSION")).getOrThrow())
        assertEquals("Sheet PIN kosong", GoogleSheetPinSyncService.fetchPinsFromSheet(sheet("EMPTY")).exceptionOrNull()?.message)
        assertEquals("Sheet versi kosong", GoogleSheetPinSyncService.fetchVersionFromSheet(sheet("EMPTY")).exceptionOrNull()?.message)
        assertEquals("HTTP 404", GoogleSheetPinSyncService.fetchPinsFromSheet(sheet("MISSING")).exceptionOrNull()?.message)
        // Parts are compared as numbers, so 1.10 beats 1.9; a leading "v" is ignored and an extra
        // part makes a version newer.
        assertTrue(isVersionNewer("1.10", "1.9") && isVersionNewer("v2", "1.9.9") && isVersionNewer("1.0.1", "1.0"))
        // 1.0.0 and 1.0 count as equal, so a missing part acts like 0.
        assertFalse(isVersionNewer("1.0.0", "1.0") || isVersionNewer("0.9", "1.0"))
    }
}
