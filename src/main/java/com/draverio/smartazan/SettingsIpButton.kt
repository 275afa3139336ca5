/*
 * Shows the dialog's Add button. A blank address does nothing; otherwise tapping it hides the IP dialog at once, then starts the
 * suspending addCastTarget call in the given coroutine scope, so the click handler never blocks.
 */
package com.draverio.smartazan

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsIpButton(
    scope: CoroutineScope,
    state: MutableState<AppSettings>,
    showIpDialog: MutableState<Boolean>,
    ip: MutableState<String>,
    message: MutableState<String>
) {
    TextButton(
        onClick = {
            val host = ip.value.trim()
            if (host.isBlank()) return@TextButton
            showIpDialog.value = false
            scope.launch {
                addCastTarget(ip, state, message)
            }
        },
        content = { Text("Add") }
    )
}
