/*
 * Account sign-in for Settings. SignInCard signs in with a one-time code sent by email
 * (Cloud.sendCode, then Cloud.verifyCode) and, when asked, offers Google through Auth.signIn.
 * After a sign-in, Cloud.onAppOpen runs the account's first sync: pull the backup and history,
 * then push this phone's.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

object Auth {
    /** Null after a sign-in, the reason when the provider cannot sign in; a failure on the way throws. */
    suspend fun signIn(ctx: Context, provider: String): String? {
        val token = idToken(provider) ?: return "${provider.replaceFirstChar { it.uppercase() }} sign-in is not available on this device"
        Cloud.signInWithGoogle(ctx, token)
        Cloud.onAppOpen(ctx)
        return null
    }

    // Stand-in for the Google account service, which this build does not carry: it has no ID
    // token to give, so Google sign-in answers "not available".
    private fun idToken(provider: String): String? = null
}

/** [google] also offers Google sign-in; [onSignedIn] runs once a session is stored. */
@Composable
fun SignInCard(google: Boolean, onSignedIn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    fun run(work: suspend () -> Unit) {
        busy = true; msg = ""
        scope.launch {
            try { work() } catch (e: Exception) { msg = e.message ?: "Something went wrong" }
            busy = false
        }
    }
    Column(Modifier.fillMaxWidth()) {
        if (!sent) {
            OutlinedTextField(email, { email = it.trim() }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Email") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedButton(onClick = {
                run { Cloud.sendCode(email); sent = true; msg = "We emailed a 6-digit code to $email." }
            }, Modifier.padding(top = 8.dp), enabled = !busy && email.contains('@')) { Text("Email me a code") }
            if (google) TextButton(onClick = {
                run { Auth.signIn(ctx, "google")?.let { msg = "Couldn't sign in: $it" } ?: onSignedIn() }
            }, enabled = !busy) { Text("Continue with Google") }
        } else {
            OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Code") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    run { Cloud.verifyCode(ctx, email, code); Cloud.onAppOpen(ctx); onSignedIn() }
                }, enabled = !busy && code.length == 6) { Text("Sign in") }
                TextButton(onClick = { sent = false; code = ""; msg = "" }, enabled = !busy) { Text("Change email") }
            }
        }
        if (msg.isNotBlank()) Text(msg, color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
