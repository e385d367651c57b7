/*
 * Asks the user to confirm closing the app. The confirm button calls onConfirm. The cancel button
 * and any outside dismissal both call onDismiss. Whether the dialog is hidden and what closing
 * does are left to the caller.
 */
package com.example.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun ConfirmExitAppDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Keluar Aplikasi") },
        text = { Text("Apakah Anda yakin ingin menutup aplikasi CBT?") },
        confirmButton = {
            Button(onClick = onConfirm, modifier = Modifier.testTag("confirm_exit_app_button")) { Text("Ya, Keluar") }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, modifier = Modifier.testTag("cancel_exit_app_button")) { Text("Batal") }
        }
    )
}
