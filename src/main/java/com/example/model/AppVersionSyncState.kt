/*
 * Holds the app's version sync status in an immutable value; by default it reports version 1.0,
 * not syncing, not synced and no update.
 */
package com.example.model

data class AppVersionSyncState(
    val currentVersion: String = "1.0",
    val latestVersion: String? = null,
    val isSyncing: Boolean = false,
    val isSynced: Boolean = false,
    val updateAvailable: Boolean = false,
    val syncMessage: String? = null
)
