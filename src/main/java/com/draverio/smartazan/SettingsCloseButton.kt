/*
 * Shows the IP dialog's Cancel button, which only clears showIpDialog and leaves the typed IP and
 * settings unchanged.
 */
package com.draverio.smartazan

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun SettingsCloseButton(showIpDialog: MutableState<Boolean>) {
    TextButton(
        onClick = { showIpDialog.value = false },
        content = { Text("Cancel") }
    )
}
