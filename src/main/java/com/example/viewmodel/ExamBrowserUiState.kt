/*
 * Holds one immutable snapshot of the exam browser screen, with exam session and security fields,
 * browser page fields and version sync details; as a data class, a change is made by copy() with
 * the altered fields.
 */
package com.example.viewmodel

import com.example.model.AppVersionSyncState
import com.example.model.DeviceSecurityTelemetry
import com.example.model.ExamConfig
import com.example.model.ExamScreenState
import com.example.model.SecurityViolationEvent

/**
 * Every field has a default, so ExamBrowserUiState() gives a lobby state with no violations, no
 * locks, zoom 100 and load progress 0. Generated equality compares every field, so a copy
 * differing in any one value is unequal.
 */
data class ExamBrowserUiState(
    val screenState: ExamScreenState = ExamScreenState.LOBBY,
    val config: ExamConfig = ExamConfig(),
    val telemetry: DeviceSecurityTelemetry = DeviceSecurityTelemetry(),
    val violations: List<SecurityViolationEvent> = emptyList(),
    val isSessionLockedByViolation: Boolean = false,
    val latestViolationReason: String? = null,
    val floatingOverlayDetectedAlert: Boolean = false,
    val elapsedExamSeconds: Long = 0L,
    
    // Browser state
    val currentUrl: String = "https://cbt-portal.example/cbt/home",
    val isExamPageLocked: Boolean = false,
    val isExamSessionActive: Boolean = false,
    val activeExamSessionName: String? = null,
    val pageTitle: String = "CBT Portal - cbt-portal.example",
    val loadProgress: Int = 0,
    val isLoading: Boolean = false,
    val loadError: String? = null,
    val textZoomPercent: Int = 100,
    val statusBanner: String? = null,
    val isExitPinAccepted: Boolean = false,
    val exitAttemptLockedMessage: String? = null,
    val isPinViolation: Boolean = false,
    
    // Version sync details
    val versionState: AppVersionSyncState = AppVersionSyncState()
)
