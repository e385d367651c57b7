package com.example.model

/**
 * The exam settings kept by ExamPreferencesRepository. Every field has a default, so ExamConfig()
 * is the configuration of a fresh install.
 */
data class ExamConfig(
    val examUrl: String = "https://cbt-portal.example/cbt/home",
    val proctorPin: String = "1234",
    val enforceLockTask: Boolean = true,
    val blockScreenshots: Boolean = true,
    val blockFloatingApps: Boolean = true,
    val lockOnAppSwitch: Boolean = true,
    val blockCopyPasteInExam: Boolean = true,
    val soundAlarmOnViolation: Boolean = true,
    val maxAllowedViolations: Int = 3,
    val isGoogleSheetSyncEnabled: Boolean = true,
    val googleSheetUrl: String = "https://docs.google.com/spreadsheets/d/SPREADSHEET_ID/edit?usp=sharing",
    val versionGoogleSheetUrl: String = "https://docs.google.com/spreadsheets/d/SPREADSHEET_ID/edit?usp=sharing",
    val cachedGoogleSheetPins: List<String> = emptyList(),
    val lastSyncStatus: String? = null
)
