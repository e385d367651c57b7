/*
 * Feeds WebView chrome events into Compose. Load progress goes to a callback, and JavaScript
 * alerts and confirms become a JsDialogPromptState for the UI. File-chooser requests store their
 * callback in shared state before a picker launcher opens.
 */
package com.example.ui

import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ExamWebChromeClient(
    private val pageProgressCallback: (Int) -> Unit,
    private val jsDialogPromptState: MutableState<JsDialogPromptState?>,
    private val fileUploadCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        pageProgressCallback(newProgress)
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // Without a JsResult the dialog cannot be answered later, so the default handling applies.
        if (result == null) return super.onJsAlert(view, url, message, result)
        jsDialogPromptState.value = JsDialogPromptState(message ?: "", false, result)
        // True tells the WebView the dialog is handled here, and the page waits until the stored
        // result is confirmed or cancelled.
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        if (result == null) return super.onJsConfirm(view, url, message, result)
        jsDialogPromptState.value = JsDialogPromptState(message ?: "", true, result)
        return true
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A chooser still pending from an earlier request is answered with null first, so that
        // request does not hang.
        fileUploadCallbackState.value?.onReceiveValue(null)
        fileUploadCallbackState.value = filePathCallback

        // If launching throws, the callback is answered with null and cleared. True is returned
        // either way, as the callback is answered here, so the WebView does not answer it again.
        runCatching {
            // Every MIME type is requested, and fileChooserParams is not consulted.
            filePickerLauncher.launch("*/*")
        }.onFailure {
            fileUploadCallbackState.value?.onReceiveValue(null)
            fileUploadCallbackState.value = null
        }
        return true
    }
}
