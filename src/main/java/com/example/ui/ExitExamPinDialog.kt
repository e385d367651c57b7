/*
 * Keeps the typed PIN and the failure count in remembered state that belongs to the dialog, so
 * both start again from empty and zero each time the dialog enters composition. The caller
 * supplies the PINs to check and reacts to acceptance, dismissal and each failure.
 */
package com.example.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * Asks for the proctor's PIN before leaving the exam. A PIN passes when, trimmed, it matches the
 * local proctor PIN or a PIN synced from the sheet, ignoring case; each miss reports the running
 * count of failed attempts.
 */
@Composable
fun ExitExamPinDialog(
    proctorPin: String,
    syncedPins: List<String>,
    onPinAccepted: () -> Unit,
    onDismiss: () -> Unit,
    onFailedAttempt: (Int) -> Unit
) {
    // The field masks this text, and it is cleared after every miss so the next try starts empty.
    var enteredPin by remember { mutableStateOf("") }
    // Counts misses only for this dialog's lifetime. For example, the third wrong entry reports 3
    // to onFailedAttempt.
    var failedAttempts by remember { mutableIntStateOf(0) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("PIN Pengawas") },
        text = {
            Column {
                Text("Masukkan PIN pengawas untuk keluar dari ujian.")
                OutlinedTextField(
                    value = enteredPin,
                    onValueChange = { enteredPin = it },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.testTag("exit_pin_input")
                )
                // Hidden until the first miss. After two misses it reads "PIN salah (2 kali)".
                if (failedAttempts > 0) {
                    Text("PIN salah ($failedAttempts kali)", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val pin = enteredPin.trim()
                    val accepted = pin.isNotBlank() && (listOf(proctorPin) + syncedPins).any { it.trim().equals(pin, ignoreCase = true) }
                    if (accepted) {
                        // Acceptance leaves the failure count and the typed text as they are.
                        // Closing the dialog is left to the caller.
                        onPinAccepted()
                    } else {
                        // Reached for a wrong PIN and also for a blank or all-space entry, which
                        // counts as a miss even if a stored PIN is blank. The count rises before
                        // the callback, so onFailedAttempt receives the new total, for example 1
                        // on the first miss.
                        failedAttempts++
                        enteredPin = ""
                        onFailedAttempt(failedAttempts)
                    }
                },
                modifier = Modifier.testTag("exit_pin_submit_button")
            ) { Text("Keluar") }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, modifier = Modifier.testTag("exit_pin_cancel_button")) { Text("Batal") }
        }
    )
}
