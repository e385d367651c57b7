/*
 * Lists the violation kinds, each with the title printed in the lobby log.
 */
package com.example.model

enum class SecurityViolationType(val title: String) {
    SCREEN_PINNING_EXITED("Kunci Layar Dilepas"),
    MULTI_WINDOW_DETECTED("Mode Layar Ganda"),
    FAILED_EXIT_PIN_ATTEMPT("PIN Keluar Salah")
}
