/*
 * Holds one violation log entry, which the lobby prints as its time, title and detail.
 */
package com.example.model

data class SecurityViolationEvent(
    val id: String,
    val timestamp: Long,
    val timeFormatted: String,
    val type: SecurityViolationType,
    val detail: String
)
