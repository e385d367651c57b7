/*
 * When the Compose effect returning this result is disposed, any pending file-chooser callback is
 * answered with null and cleared.
 */
package com.example.ui

import android.net.Uri
import android.webkit.ValueCallback

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class FileUploadCallbackCleanup(
    private val fileUploadCallbackState: MutableState<ValueCallback<Array<Uri>>?>
) : DisposableEffectResult {
    override fun dispose() {
        fileUploadCallbackState.value?.onReceiveValue(null)
        fileUploadCallbackState.value = null
    }
}
