package com.example.model

/**
 * Defaults describe an unchecked state: no latest version known, nothing synced yet.
 */
data class AppVersionSyncState(
    val currentVersion: String = "1.0",
    val latestVersion: String? = null,
    val isChecking: Boolean = false,
    val isSynced: Boolean = false,
    val isUpdateRequired: Boolean = false,
    val syncStatusMessage: String? = null
)
