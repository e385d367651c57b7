/*
 * Keeps the whole exam browser screen state in one StateFlow of ExamBrowserUiState and changes it
 * only through copy-based updates, so the UI always reads a single snapshot. Configuration comes
 * in from ExamPreferencesRepository through a collector started in init. Every setter writes the
 * new config into the state at once and then saves it in a coroutine. A session runs from
 * startExamSession to exitExamToLobby: the timer ticks while the screen is EXAM_ACTIVE, WebView
 * callbacks and session events can set the page lock, and violations are logged only while that
 * lock holds. PINs and the version number are fetched through GoogleSheetPinSyncService, and the
 * fetched PINs back proctor PIN checks.
 */
package com.example.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.example.data.ExamPreferencesRepository
import com.example.data.GoogleSheetPinSyncService
import com.example.model.DeviceSecurityTelemetry
import com.example.model.ExamConfig
import com.example.model.ExamScreenState
import com.example.model.SecurityViolationEvent
import com.example.model.SecurityViolationType
import com.example.model.isVersionNewer
import com.example.security.ExamSecurityController

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ExamBrowserViewModel: Mengelola state, logika bisnis, dan status browser CBT Exam
 * secara terpisah dari lapisan tampilan UI.
 */
class ExamBrowserViewModel(
    private val preferencesRepository: ExamPreferencesRepository
) : ViewModel() {

    /**
     * Every method changes state through update with copy, so fields a method does not name keep
     * their previous values.
     */
    private val _uiState = MutableStateFlow(ExamBrowserUiState())
    val uiState: StateFlow<ExamBrowserUiState> = _uiState.asStateFlow()

    /**
     * Handle of the elapsed-time loop; startExamTimer cancels it before starting another, and
     * exitExamToLobby cancels it.
     */
    private var timerJob: Job? = null
    /**
     * Set once telemetry reports screen pinning during the current session. A later unpinned
     * report counts as a violation only after this was set, and startExamSession and
     * exitExamToLobby clear it.
     */
    private var wasPinnedInCurrentSession: Boolean = false

    companion object {
        /**
         * Menyediakan instance custom ViewModelFactory untuk menyuntikkan
         * repositori Preferensi ke dalam ViewModel.
         */
        fun provideFactory(repository: ExamPreferencesRepository): ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds an ExamBrowserViewModel with the
            // given repository, cast unchecked to T, so it fits only requests for this ViewModel
            // type.
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return ExamBrowserViewModel(repository) as T
                }
            }
        }
    }

    /**
     * Two coroutines start here in viewModelScope and end with the ViewModel; the collector stays
     * subscribed for the ViewModel's whole life.
     */
    init {
        // Mendengarkan perubahan konfigurasi dari repositori preferensi secara reaktif
        viewModelScope.launch {
            // Each emitted config replaces config in the state. In the lobby, currentUrl follows
            // the saved exam URL after normalizing, while during an exam the loaded page keeps its
            // URL. The page lock survives an emission only while the screen is EXAM_ACTIVE and is
            // set to false in every other screen state.
            preferencesRepository.examConfigFlow.collect { savedConfig ->
                _uiState.update { currentState ->
                    currentState.copy(
                        config = savedConfig,
                        currentUrl = if (currentState.screenState == ExamScreenState.LOBBY) normalizeExamUrl(savedConfig.examUrl) else currentState.currentUrl,
                        isExamPageLocked = if (currentState.screenState == ExamScreenState.EXAM_ACTIVE) currentState.isExamPageLocked else false
                    )
                }
            }
        }

        // Memicu pemeriksaan versi terbaru otomatis dan sinkronisasi PIN pengawas dari Google Sheets di pencetus awal
        viewModelScope.launch {
            // Jeda singkat sebelum sinkronisasi awal
            delay(150)
            // syncVersionFromGoogleSheet launches its own coroutine and returns at once, so the
            // PIN step below does not wait for the version fetch.
            syncVersionFromGoogleSheet()
            // The startup sync reads the saved sheet URL and runs only while sheet sync is enabled.
            val savedConfig = preferencesRepository.examConfigFlow.first()
            // The saved URL is passed as an override; if it is blank after trimming,
            // syncPinsFromGoogleSheet falls back to its fixed default sheet address.
            if (savedConfig.isGoogleSheetSyncEnabled) syncPinsFromGoogleSheet(savedConfig.googleSheetUrl)
        }
    }

    /**
     * Mengecek status kunci ujian: terkunci selama sesi ujian aktif.
     * Parameter url dan sessionActive tidak digunakan.
     */
    private fun calculateExamLockedState(url: String, sessionActive: Boolean): Boolean {
        // Sistem mengunci hanya jika sesi ujian diaktifkan di alur kerja CBT
        return _uiState.value.screenState == ExamScreenState.EXAM_ACTIVE
    }

    /**
     * Membuka kunci ujian dan mengakhiri sesi ujian CBT yang sedang berjalan.
     */
    fun unlockExamSession() {
        // Only lock and session fields are cleared and screenState stays as it was, so during an
        // exam the timer keeps counting. recordSecurityViolation returns false from here on,
        // because isExamPageLocked is false until a WebView or session callback sets it again.
        _uiState.update { current ->
            current.copy(
                isExitPinAccepted = false,
                exitAttemptLockedMessage = null,
                isPinViolation = false,
                isExamPageLocked = false,
                isExamSessionActive = false,
                activeExamSessionName = null,
                statusBanner = "Ujian selesai. Kunci proteksi telah dibuka."
            )
        }
    }

    /**
     * Memastikan URL yang di-input diawali dengan skema HTTP maupun HTTPS agar
     * target web rendering WebView dapat memuat alamatnya secara valid.
     */
    fun normalizeExamUrl(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        // Blank input yields the fixed default portal address, the same one resetToDefaultCbtUrl
        // passes in.
        if (trimmed.isBlank()) return "https://cbt-portal.example/cbt/home"
        return if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            trimmed
        } else {
            "https://$trimmed"
        }
    }

    /**
     * Menerima perubahan input pencarian alamat lobby kesiapan ujian CBT.
     */
    fun updateExamUrlInput(newUrl: String) {
        // The input is normalized first, so the state, the banner and the saved config all carry
        // the same URL with a scheme.
        val normalizedUrl = normalizeExamUrl(newUrl)
        val updatedConfig = _uiState.value.config.copy(examUrl = normalizedUrl)
        _uiState.update { current ->
            current.copy(
                config = updatedConfig,
                currentUrl = normalizedUrl,
                statusBanner = "Alamat server CBT diperbarui ke $normalizedUrl"
            )
        }
        // Saving runs after the state update, so the UI shows the new address before the
        // repository write finishes.
        viewModelScope.launch {
            preferencesRepository.saveExamConfig(updatedConfig)
        }
    }

    fun resetToDefaultCbtUrl() {
        val defaultUrl = "https://cbt-portal.example/cbt/home"
        // Goes through updateExamUrlInput, so the default is shown, announced in the banner and
        // saved like typed input.
        updateExamUrlInput(defaultUrl)
    }

    /**
     * Menyimpan override konfigurasi pengawas (proctor) secara cepat melalui dialog koneksi.
     */
    fun saveProctorConfig(updatedConfig: ExamConfig) {
        // Only examUrl is normalized; every other field of the given config is stored exactly as
        // passed.
        val finalConfig = updatedConfig.copy(
            examUrl = normalizeExamUrl(updatedConfig.examUrl)
        )
        _uiState.update { current ->
            current.copy(
                config = finalConfig,
                currentUrl = finalConfig.examUrl,
                statusBanner = "Konfigurasi keamanan pengawas berhasil disimpan."
            )
        }
        viewModelScope.launch {
            preferencesRepository.saveExamConfig(finalConfig)
        }
    }

    /**
     * Menutup status banner/snackbar informatif di tampilan lobby.
     */
    fun dismissStatusBanner() {
        _uiState.update { it.copy(statusBanner = null) }
    }

    /**
     * Menerima hasil verifikasi keamanan perangkat (proteksi Screen Pinning, Multi-window)
     * lalu secara otomatis memvalidasi pelanggaran kebijakan keamanan sistem.
     */
    fun updateTelemetry(telemetry: DeviceSecurityTelemetry) {
        // The state is read once before the checks, so both violation rules judge the same
        // snapshot of screen state and config.
        val currentState = _uiState.value
        // Outside an active exam no violation rule runs, and the telemetry is only stored.
        if (currentState.screenState == ExamScreenState.EXAM_ACTIVE) {
            // Deteksi apakah sematan layar sempat terpasang (Screen Pinning active)
            if (telemetry.isScreenPinned) {
                // A report with pinning on only arms the tracker; no violation is recorded for it.
                wasPinnedInCurrentSession = true
            } else if (wasPinnedInCurrentSession && currentState.config.enforceLockTask && !ExamSecurityController.isPinningDialogActiveOrRecent()) {
                // Jika sebelumnya terpasang kunci layar namun kini terlepas di luar dialog sematan,
                // maka ini dianggap sebagai upaya bypass. Catat pelanggaran!
                wasPinnedInCurrentSession = false
                // The tracker is cleared before recording, so one unpin yields one violation, and
                // another needs pinning to be seen again first. The branch also requires
                // enforceLockTask and that ExamSecurityController reports no active or recent
                // pinning dialog.
                recordSecurityViolation(
                    type = SecurityViolationType.SCREEN_PINNING_EXITED,
                    detail = "Kunci Layar (Screen Pinning) dinonaktifkan saat sesi ujian berlangsung."
                )
            }

            // Deteksi Multi-window / Split-Screen
            if (telemetry.isMultiWindowMode) {
                // Sent on every report while multi-window is on; repeats of this type within 1.5
                // seconds are dropped by the debounce in recordSecurityViolation.
                recordSecurityViolation(
                    type = SecurityViolationType.MULTI_WINDOW_DETECTED,
                    detail = "Terdeteksi mode Split-Screen atau jendela mengambang (Multi-Window)."
                )
            }
        }
        // Stored in every screen state and only after the checks, so during them the state still
        // holds the previous telemetry.
        _uiState.update { it.copy(telemetry = telemetry) }
    }

    /**
     * Memulai sesi ujian aktif (Exam Mode).
     */
    fun startExamSession() {
        // The saved URL is normalized again here so a session always starts on an address with a
        // scheme.
        val targetUrl = normalizeExamUrl(_uiState.value.config.examUrl)
        wasPinnedInCurrentSession = false

        // At start only "/ujian" or "/soal" in the URL, in any case, lock the page and mark the
        // session active; onWebPageStarted also accepts "/exam" for later pages.
        val isLocked = targetUrl.contains("/ujian", ignoreCase = true) ||
                targetUrl.contains("/soal", ignoreCase = true)

        // Elapsed time, exit-PIN flags, load error and banner are reset for the new session, but
        // the violations list carries over until clearViolationsLog.
        _uiState.update { current ->
            current.copy(
                screenState = ExamScreenState.EXAM_ACTIVE,
                isExitPinAccepted = false,
                exitAttemptLockedMessage = null,
                isPinViolation = false,
                elapsedExamSeconds = 0L,
                currentUrl = targetUrl,
                isExamPageLocked = isLocked,
                isExamSessionActive = isLocked,
                activeExamSessionName = "Sesi Ujian CBT",
                loadError = null,
                statusBanner = null
            )
        }

        // Started after the state turns EXAM_ACTIVE, so the first tick one second later is already
        // counted.
        startExamTimer()

        // Sinkronisasi ulang PIN otomatis dari Google Sheets jika dikonfigurasi
        if (_uiState.value.config.isGoogleSheetSyncEnabled && _uiState.value.config.googleSheetUrl.isNotBlank()) {
            // No override is passed, so the sync uses the config URL checked just above.
            syncPinsFromGoogleSheet()
        }
    }

    private fun startExamTimer() {
        // Cancelling first keeps a single ticker; two running loops would add two seconds per
        // second.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                // A tick outside EXAM_ACTIVE returns the state unchanged, so the count pauses
                // rather than resets.
                _uiState.update { current ->
                    if (current.screenState == ExamScreenState.EXAM_ACTIVE) {
                        current.copy(elapsedExamSeconds = current.elapsedExamSeconds + 1)
                    } else {
                        current
                    }
                }
            }
        }
    }

    /**
     * Mencatat pelanggaran keamanan (Pelanggaran layar, Split-Screen, percobaan keluar salah,
     * navigasi dilarang, halaman eksternal, download dilarang) selama halaman ujian terkunci.
     * Parameter forceImmediateLock saat ini tidak memengaruhi state.
     */
    fun recordSecurityViolation(
        type: SecurityViolationType,
        detail: String,
        forceImmediateLock: Boolean = false
    ): Boolean {
        val current = _uiState.value
        // Violations count only during an active exam with the page locked; otherwise nothing is
        // logged and false tells the caller it was ignored.
        if (current.screenState != ExamScreenState.EXAM_ACTIVE || !current.isExamPageLocked) return false

        val nowTime = System.currentTimeMillis()
        // Debounce otomatis untuk mencegah event berulang dari pemanggilan sistem yang sangat cepat
        if (nowTime - lastViolationTimestampMs < 1500) {
            // The list is kept newest first, so its first entry is the last logged violation. A
            // repeat of that type within 1500 ms is dropped: a MULTI_WINDOW_DETECTED at 0 ms is
            // logged, a second at 1000 ms is dropped, and a third at 1600 ms is logged because the
            // stored time is still 0. A different type, or an empty list after clearViolationsLog,
            // is logged even inside the window.
            val lastLog = current.violations.firstOrNull()
            if (lastLog?.type == type) {
                return false
            }
        }
        // Updated only for logged events, so dropped repeats do not stretch the debounce window.
        lastViolationTimestampMs = nowTime

        // The clock text uses the device's default locale and time zone.
        val timeFormatted = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            .format(Date(nowTime))

        val eventLog = SecurityViolationEvent(
            id = UUID.randomUUID().toString(),
            timestamp = nowTime,
            timeFormatted = timeFormatted,
            type = type,
            detail = detail
        )

        // Prepending keeps the newest event first, which the debounce check relies on.
        val updatedViolations = listOf(eventLog) + current.violations

        // The lock message joins the type's title and the detail, and isExitPinAccepted is reset
        // to false.
        _uiState.update { it.copy(
            violations = updatedViolations,
            isExitPinAccepted = false,
            exitAttemptLockedMessage = "${type.title}: $detail",
            isPinViolation = false
        ) }
        return true
    }

    /**
     * Membuka kunci sesi ujian ketika PIN pengawas yang dimasukkan valid.
     */
    fun unlockSessionWithProctorPin(inputPin: String): Boolean {
        // A valid PIN clears only the lock message and exit flags, while screenState and
        // isExamPageLocked keep their values. An invalid PIN changes nothing and returns false.
        if (verifyProctorPin(inputPin)) {
            _uiState.update { current ->
                current.copy(
                    isExitPinAccepted = false,
                    exitAttemptLockedMessage = null,
                    isPinViolation = false
                )
            }
            return true
        }
        return false
    }

    /**
     * Mencatat percobaan keluar dengan password yang salah.
     * Jika jumlah percobaan gagal mencapai 3 kali, pelanggaran dicatat dengan forceImmediateLock.
     */
    fun recordFailedExitPinAttempt(attemptCount: Int) {
        // Goes through recordSecurityViolation, so failed attempts are logged only while the exam
        // page is locked, and a second failure within 1.5 seconds of the first is dropped.
        recordSecurityViolation(
            type = SecurityViolationType.FAILED_EXIT_PIN_ATTEMPT,
            detail = "Percobaan PIN/Password keluar salah ($attemptCount kali berturut-turut).",
            forceImmediateLock = attemptCount >= 3
        )
    }

    /**
     * Time of the last logged violation in epoch milliseconds; zero until the first one.
     */
    private var lastViolationTimestampMs: Long = 0L
    fun getActiveSinglePin(): String {
        // The first cached sheet PIN wins, and the local proctorPin is used only when no sheet
        // PINs are cached. With cached ["A1", "B2"] it returns "A1".
        val firstCachedPin = _uiState.value.config.cachedGoogleSheetPins.firstOrNull()
        return firstCachedPin ?: _uiState.value.config.proctorPin
    }

    /**
     * Mengecek keabsahan password / PIN pengawas dengan membandingkan input terhadap daftar PIN Google Sheet
     * atau pin lokal cadangan (fallback).
     */
    fun verifyProctorPin(inputPin: String): Boolean {
        val cleanInput = inputPin.trim()
        // Blank input is rejected before any comparison.
        if (cleanInput.isBlank()) return false

        // Ambil PIN tunggal yang berlaku aktif
        val activeSinglePin = getActiveSinglePin().trim()
        // The local PIN is accepted too, even when sheet PINs are cached.
        val defaultFallbackPin = _uiState.value.config.proctorPin.trim()

        // All comparisons trim and ignore case. With cached ["ab12"] and proctorPin "7788", input
        // " AB12 " matches the cached PIN and "7788" matches the local one.
        return cleanInput.equals(activeSinglePin, ignoreCase = true) ||
               cleanInput.equals(defaultFallbackPin, ignoreCase = true) ||
               _uiState.value.config.cachedGoogleSheetPins.any { it.trim().equals(cleanInput, ignoreCase = true) }
    }

    /**
     * Memperbarui alamat URL Google Sheets secara dinamis (untuk Pemantau).
     * Sinkronisasi aktif hanya jika alamat tidak kosong.
     */
    fun updateGoogleSheetUrl(newUrl: String) {
        // Sync is switched on exactly when the trimmed address is not blank, so clearing the field
        // also disables sync.
        val trimmed = newUrl.trim()
        val updated = _uiState.value.config.copy(
            isGoogleSheetSyncEnabled = trimmed.isNotBlank(),
            googleSheetUrl = trimmed
        )
        _uiState.update { it.copy(config = updated) }
        viewModelScope.launch {
            preferencesRepository.saveExamConfig(updated)
        }
    }

    /**
     * Memperbarui Master PIN / Password Pemantau secara dinamis (untuk Pemantau).
     */
    fun updateMasterPin(newPin: String) {
        val trimmed = newPin.trim()
        // A PIN shorter than three characters after trimming is ignored without a banner; "12 "
        // leaves the PIN unchanged.
        if (trimmed.length < 3) return

        val updated = _uiState.value.config.copy(proctorPin = trimmed)
        _uiState.update { current ->
            current.copy(
                config = updated,
                statusBanner = "Master PIN diperbarui ke: $trimmed"
            )
        }
        viewModelScope.launch {
            preferencesRepository.saveExamConfig(updated)
        }
    }

    /**
     * Mengaktifkan atau menonaktifkan fitur sinkronisasi Google Sheets (untuk Pemantau).
     */
    fun toggleGoogleSheetSync(enabled: Boolean) {
        // Only the flag changes. The sheet URL and cached PINs stay, and verifyProctorPin keeps
        // checking cached PINs either way.
        val updated = _uiState.value.config.copy(isGoogleSheetSyncEnabled = enabled)
        _uiState.update { it.copy(config = updated) }
        viewModelScope.launch {
            preferencesRepository.saveExamConfig(updated)
        }
    }

    /**
     * Memicu sinkronisasi daftar PIN dari Google Sheets berbasis coroutine.
     */
    fun syncPinsFromGoogleSheet(
        sheetUrlOverride: String? = null,
        onResult: ((Boolean, String) -> Unit)? = null
    ) {
        // A non-null override wins over the saved URL, and a blank result from either falls back
        // to the fixed default sheet address.
        val activeUrl = sheetUrlOverride?.trim() ?: _uiState.value.config.googleSheetUrl.trim()
        // Default sheet url if blank
        val finalUrl = if (activeUrl.isBlank()) {
            "https://docs.google.com/spreadsheets/d/EXAMPLE_SHEET_ID/edit?usp=sharing"
        } else {
            activeUrl
        }

        if (finalUrl.isBlank()) {
            val errMsg = "URL Google Sheets belum diatur di sistem."
            onResult?.invoke(false, errMsg)
            return
        }

        // Both result branches run inside this coroutine, so the save and onResult happen only
        // after the state update.
        viewModelScope.launch {
            GoogleSheetPinSyncService.fetchPinsFromSheet(finalUrl)
                .onSuccess { pins ->
                    // The lobby shows the summary and the banner, so they name no PIN.
                    val timeNow = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                    val summary = "Tersinkron: ${pins.size} PIN ($timeNow WIB)"

                    // The config is re-read when the fetch completes, so changes made while it ran
                    // are kept. The fetched list replaces all cached PINs, and sync is turned on
                    // with the URL that was fetched.
                    val updatedConfig = _uiState.value.config.copy(
                        isGoogleSheetSyncEnabled = true,
                        googleSheetUrl = finalUrl,
                        cachedGoogleSheetPins = pins,
                        lastSyncStatus = summary
                    )
                    _uiState.update { current ->
                        current.copy(
                            config = updatedConfig,
                            statusBanner = "PIN berhasil disinkronkan"
                        )
                    }
                    // Persist the synced config
                    preferencesRepository.saveExamConfig(updatedConfig)
                    onResult?.invoke(true, summary)
                }
                .onFailure { error ->
                    val errStatus = "Gagal: ${error.message ?: "Koneksi bermasalah"}"
                    // On failure only lastSyncStatus changes and the PINs cached before stay in
                    // use. The status reads "Gagal: " followed by the error message, or a fixed
                    // text when it has none.
                    val updatedConfig = _uiState.value.config.copy(
                        lastSyncStatus = errStatus
                    )
                    _uiState.update { current ->
                        current.copy(
                            config = updatedConfig,
                            statusBanner = "Gagal menyinkronkan : ${error.message}"
                        )
                    }
                    preferencesRepository.saveExamConfig(updatedConfig)
                    onResult?.invoke(false, errStatus)
                }
        }
    }

    /**
     * Mensinkronkan secara otomatis nomor versi aplikasi terbaru dari Google Sheets.
     */
    fun syncVersionFromGoogleSheet(
        sheetUrlOverride: String? = null,
        onResult: ((Boolean, String) -> Unit)? = null
    ) {
        // Reads versionGoogleSheetUrl, not the PIN sheet URL, with the same override and blank
        // fallback rules as syncPinsFromGoogleSheet.
        val activeUrl = sheetUrlOverride?.trim() ?: _uiState.value.config.versionGoogleSheetUrl.trim()
        val finalUrl = if (activeUrl.isBlank()) {
            "https://docs.google.com/spreadsheets/d/EXAMPLE_SHEET_ID/edit?usp=sharing"
        } else {
            activeUrl
        }

        // isSyncing is set before the coroutine starts, so the UI shows the connecting message at
        // once; both result branches set it back to false.
        _uiState.update { current ->
            current.copy(
                versionState = current.versionState.copy(
                    isSyncing = true,
                    syncMessage = "Menghubungkan ke Google Sheets..."
                )
            )
        }

        viewModelScope.launch {
            GoogleSheetPinSyncService.fetchVersionFromSheet(finalUrl)
                .onSuccess { latestVersion ->
                    val isNewer = isVersionNewer(latestVersion, "1.0")
                    // The fetched version is compared with the fixed installed version "1.0"
                    // through isVersionNewer, and updateAvailable follows that result.
                    val displayMessage = if (isNewer) {
                        "Pembaruan tersedia: Versi $latestVersion (Versi Anda: 1.0)"
                    } else {
                        "Versi 1.0 Tersinkron (Google Sheets: $latestVersion)"
                    }
                    _uiState.update { current ->
                        current.copy(
                            versionState = current.versionState.copy(
                                isSyncing = false,
                                latestVersion = latestVersion,
                                isSynced = true,
                                updateAvailable = isNewer,
                                syncMessage = displayMessage
                            )
                        )
                    }
                    onResult?.invoke(true, displayMessage)
                }
                .onFailure { error ->
                    val errorMsg = "Versi aplikasi: v1.0"
                    // On failure the error text is not shown: the message states only the
                    // installed version, and latestVersion keeps its earlier value.
                    _uiState.update { current ->
                        current.copy(
                            versionState = current.versionState.copy(
                                isSyncing = false,
                                isSynced = false,
                                syncMessage = errorMsg
                            )
                        )
                    }
                    onResult?.invoke(false, errorMsg)
                }
        }
    }

    /**
     * Menutup dialog popup pembaruan versi.
     */
    fun dismissUpdatePrompt() {
        // Only updateAvailable is cleared. latestVersion and the message stay, and the next
        // successful sync sets the flag again if the version is newer.
        _uiState.update { current ->
            current.copy(
                versionState = current.versionState.copy(updateAvailable = false)
            )
        }
    }

    /**
     * Menghapus riwayat log pelanggaran keamanan layanan pemantau.
     */
    fun clearViolationsLog() {
        // With the list empty, the next violation skips the debounce, since there is no newest
        // entry to compare against.
        _uiState.update { it.copy(
            violations = emptyList(),
            isExitPinAccepted = false,
            exitAttemptLockedMessage = null,
            isPinViolation = false,
            statusBanner = "Riwayat catatan pelanggaran telah direset."
        ) }
    }

    /**
     * Membatalkan ujian aktif dan kembali ke Lobby.
     */
    fun exitExamToLobby() {
        // The timer is cancelled and the pin tracker reset, while elapsed seconds, violations,
        // current URL and session name stay in the state.
        timerJob?.cancel()
        wasPinnedInCurrentSession = false
        _uiState.update { it.copy(
            screenState = ExamScreenState.LOBBY,
            isExitPinAccepted = false,
            isPinViolation = false,
            isExamPageLocked = false,
            isExamSessionActive = false,
            isLoading = false
        ) }
    }

    /**
     * The lock only ever turns on here: true sets it, and false leaves the previous lock as it
     * was.
     */
    fun onExamSessionStateChanged(isActive: Boolean, sessionName: String? = null) {
        // The session name changes only when the session is active and a name is given; otherwise
        // the earlier name stays.
        _uiState.update { current ->
            current.copy(
                isExamSessionActive = isActive,
                isExamPageLocked = isActive || current.isExamPageLocked,
                activeExamSessionName = if (isActive && sessionName != null) sessionName else current.activeExamSessionName
            )
        }
    }

    fun onWebPageStarted(url: String) {
        // Path markers match in any case, so a URL containing "/Exam/" locks via "/exam". A page
        // without them keeps any lock set before, so the lock persists through later navigation.
        val isLocked = url.contains("/ujian", ignoreCase = true) || 
                       url.contains("/soal", ignoreCase = true) || 
                       url.contains("/exam", ignoreCase = true)
        
        _uiState.update { current ->
            current.copy(
                currentUrl = url,
                isLoading = true,
                loadError = null,
                isExamPageLocked = isLocked || current.isExamPageLocked
            )
        }
    }

    /**
     * Loading shows below 100 percent, and a report of 100 ends it even before onWebPageFinished.
     */
    fun onWebPageProgress(progress: Int) {
        _uiState.update { current ->
            current.copy(
                loadProgress = progress,
                isLoading = progress < 100
            )
        }
    }

    /**
     * A null or blank title falls back to a fixed portal name, and progress is set to 100 so the
     * bar ends full.
     */
    fun onWebPageFinished(url: String, title: String?) {
        _uiState.update { current ->
            current.copy(
                currentUrl = url,
                pageTitle = title?.takeIf { it.isNotBlank() } ?: "CBT Exam Portal",
                isLoading = false,
                loadProgress = 100,
                loadError = null
            )
        }
    }

    /**
     * currentUrl keeps the address that failed. loadError is cleared by the next onWebPageStarted
     * or onWebPageFinished.
     */
    fun onWebPageError(errorDescription: String) {
        _uiState.update { current ->
            current.copy(
                isLoading = false,
                loadError = errorDescription
            )
        }
    }

    // Kontrol ukuran zoom teks kustom di WebView ujian (75% - 150%)
    fun adjustTextZoom(delta: Int) {
        // The sum is clamped to 75..150: 140 plus 25 gives 150, and 80 minus 10 gives 75.
        _uiState.update { current ->
            val newZoom = (current.textZoomPercent + delta).coerceIn(75, 150)
            current.copy(textZoomPercent = newZoom)
        }
    }

    /**
     * Sets 100 percent directly, which lies inside the range adjustTextZoom clamps to.
     */
    fun resetTextZoom() {
        _uiState.update { current ->
            current.copy(textZoomPercent = 100)
        }
    }
}
