/*
 * Persists an ExamConfig in a Preferences DataStore and reads it back as a Flow. saveExamConfig
 * writes every field in one edit after trimming text, substituting fallbacks for blanks and
 * clamping the violation limit. examConfigFlow maps each stored snapshot back to an ExamConfig and
 * fills defaults for absent keys. Both sides share the key names in Keys and a comma-joined
 * encoding of the cached PIN list, so a format change on one side must be mirrored on the other.
 */
package com.example.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.model.ExamConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ExamPreferencesRepository(private val context: Context) {

    /**
     * The string names here are the on-disk keys, so renaming one orphans data already stored
     * under the old name.
     */
    private object Keys {
        val EXAM_URL = stringPreferencesKey("exam_url")
        val PROCTOR_PIN = stringPreferencesKey("proctor_pin")
        val ENFORCE_LOCK_TASK = booleanPreferencesKey("enforce_lock_task")
        val BLOCK_SCREENSHOTS = booleanPreferencesKey("block_screenshots")
        val BLOCK_FLOATING_APPS = booleanPreferencesKey("block_floating_apps")
        val LOCK_ON_APP_SWITCH = booleanPreferencesKey("lock_on_app_switch")
        val BLOCK_COPY_PASTE = booleanPreferencesKey("block_copy_paste")
        val SOUND_ALARM = booleanPreferencesKey("sound_alarm")
        val MAX_VIOLATIONS = intPreferencesKey("max_violations")
        
        // Google Sheet keys
        val GOOGLE_SHEET_SYNC_ENABLED = booleanPreferencesKey("google_sheet_sync_enabled")
        val GOOGLE_SHEET_URL = stringPreferencesKey("google_sheet_url")
        val VERSION_GOOGLE_SHEET_URL = stringPreferencesKey("version_google_sheet_url")
        val CACHED_GOOGLE_SHEET_PINS = stringPreferencesKey("cached_google_sheet_pins")
        val LAST_SYNC_STATUS = stringPreferencesKey("last_sync_status")
    }

    /**
     * Emits a fresh ExamConfig on each DataStore change. Absent boolean keys default to true and
     * the violation limit to 3, so a store with nothing saved yields every restriction switched
     * on.
     */
    val examConfigFlow: Flow<ExamConfig> = context.examDataStore.data.map { preferences ->
        val pinsRaw = preferences[Keys.CACHED_GOOGLE_SHEET_PINS] ?: ""
        // Inverse of the join in saveExamConfig: " 12, ,34" yields [12, 34], and an absent or
        // empty value yields an empty list because the lone blank piece is filtered out.
        val pins = pinsRaw.split(",").map { it.trim() }.filter { it.isNotBlank() }

        // A stored exam URL equal to the bare base address is read as the /home page, as is a
        // missing or blank one.
        ExamConfig(
            examUrl = preferences[Keys.EXAM_URL]?.trim()?.takeIf { it.isNotBlank() && it != "https://cbt-school.example/cbt" } ?: "https://cbt-school.example/cbt/home",
            // The PIN reads back as saveExamConfig wrote it: trimmed, with "1234" only in place of a blank one.
            proctorPin = preferences[Keys.PROCTOR_PIN]?.trim()?.takeIf { it.isNotBlank() } ?: "1234",
            enforceLockTask = preferences[Keys.ENFORCE_LOCK_TASK] ?: true,
            blockScreenshots = preferences[Keys.BLOCK_SCREENSHOTS] ?: true,
            blockFloatingApps = preferences[Keys.BLOCK_FLOATING_APPS] ?: true,
            lockOnAppSwitch = preferences[Keys.LOCK_ON_APP_SWITCH] ?: true,
            blockCopyPasteInExam = preferences[Keys.BLOCK_COPY_PASTE] ?: true,
            soundAlarmOnViolation = preferences[Keys.SOUND_ALARM] ?: true,
            maxAllowedViolations = preferences[Keys.MAX_VIOLATIONS] ?: 3,
            isGoogleSheetSyncEnabled = preferences[Keys.GOOGLE_SHEET_SYNC_ENABLED] ?: true,
            googleSheetUrl = preferences[Keys.GOOGLE_SHEET_URL]?.trim()?.takeIf { it.isNotBlank() } ?: "https://docs.google.com/spreadsheets/d/SPREADSHEET_ID/edit?usp=sharing",
            versionGoogleSheetUrl = preferences[Keys.VERSION_GOOGLE_SHEET_URL]?.trim()?.takeIf { it.isNotBlank() } ?: "https://docs.google.com/spreadsheets/d/SPREADSHEET_ID/edit?usp=sharing",
            cachedGoogleSheetPins = pins,
            lastSyncStatus = preferences[Keys.LAST_SYNC_STATUS]
        )
    }

    suspend fun saveExamConfig(config: ExamConfig) {
        // All writes happen in one edit, so collectors of examConfigFlow see the whole new config
        // at once, never a half-written one.
        context.examDataStore.edit { prefs ->
            val sanitizedUrl = config.examUrl.trim()
            prefs[Keys.EXAM_URL] = if (sanitizedUrl.isBlank()) "https://cbt-school.example/cbt/home" else sanitizedUrl
            
            val sanitizedPin = config.proctorPin.trim()
            prefs[Keys.PROCTOR_PIN] = if (sanitizedPin.isBlank()) "1234" else sanitizedPin

            prefs[Keys.ENFORCE_LOCK_TASK] = config.enforceLockTask
            prefs[Keys.BLOCK_SCREENSHOTS] = config.blockScreenshots
            prefs[Keys.BLOCK_FLOATING_APPS] = config.blockFloatingApps
            prefs[Keys.LOCK_ON_APP_SWITCH] = config.lockOnAppSwitch
            prefs[Keys.BLOCK_COPY_PASTE] = config.blockCopyPasteInExam
            prefs[Keys.SOUND_ALARM] = config.soundAlarmOnViolation
            // Clamped on write only: 0 is stored as 1 and 15 as 10.
            prefs[Keys.MAX_VIOLATIONS] = config.maxAllowedViolations.coerceIn(1, 10)
            prefs[Keys.GOOGLE_SHEET_SYNC_ENABLED] = config.isGoogleSheetSyncEnabled
            prefs[Keys.GOOGLE_SHEET_URL] = config.googleSheetUrl.trim().takeIf { it.isNotBlank() } ?: "https://docs.google.com/spreadsheets/d/SPREADSHEET_ID/edit?usp=sharing"
            prefs[Keys.VERSION_GOOGLE_SHEET_URL] = config.versionGoogleSheetUrl.trim().takeIf { it.isNotBlank() } ?: "https://docs.google.com/spreadsheets/d/SPREADSHEET_ID/edit?usp=sharing"
            prefs[Keys.CACHED_GOOGLE_SHEET_PINS] = config.cachedGoogleSheetPins.joinToString(",")
            // A null status leaves whatever status was stored before, so this method cannot clear
            // it.
            if (config.lastSyncStatus != null) {
                prefs[Keys.LAST_SYNC_STATUS] = config.lastSyncStatus
            }
        }
    }
}
