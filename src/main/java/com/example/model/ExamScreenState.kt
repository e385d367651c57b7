/*
 * Selects which of the two screens is shown: the lobby or the running exam.
 */
package com.example.model

enum class ExamScreenState {
    LOBBY,
    EXAM_ACTIVE
}
