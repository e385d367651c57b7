/*
 * Carries a JavaScript dialog message, whether it is a confirm, and its result handle.
 */
package com.example.ui

import android.webkit.JsResult

internal data class JsDialogPromptState(
    val message: String,
    val isConfirm: Boolean,
    val result: JsResult
)
