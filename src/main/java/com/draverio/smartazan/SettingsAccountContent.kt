/*
 * Renders the account block of the settings screen from three shared state holders owned by the
 * caller. signedIn picks the branch, accountMsg carries a status line shown under either branch,
 * and confirmDelete is raised here for the caller to act on. Signing in and out flip signedIn and
 * set accountMsg together, so the next recomposition swaps branches and shows the matching
 * message.
 */
package com.draverio.smartazan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Account section of the settings screen: a sign-in prompt when signed out, otherwise
 * the signed-in account with backup info and sign-out / delete-account actions.
 */
@Composable
internal fun SettingsAccountContent(
    ctx: android.content.Context,
    signedIn: androidx.compose.runtime.MutableState<Boolean>,
    accountMsg: androidx.compose.runtime.MutableState<String>,
    confirmDelete: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The explanatory blurb appears only while signed out, above the sign-in card.
    if (!signedIn.value) Text(
        "Sign in to back up your prayer history, qada, fasting, Hajj plan, settings and saved mosques " +
            "– so you keep them if you change phones or reinstall the app – and to join prayer groups. Optional and free.",
        fontSize = 13.sp, lineHeight = 18.sp, color = navy,
        modifier = Modifier.padding(bottom = 8.dp)
    )
    if (!signedIn.value) {
        // On success the callback flips signedIn, which moves the next recomposition to the
        // signed-in branch, and leaves a confirmation in accountMsg.
        SignInCard(true) { signedIn.value = true; accountMsg.value = "✔ Signed in. Your prayer tracker is backed up." }
    } else {
        Text("Signed in as", fontSize = 13.sp, color = muted)
        // A blank stored email falls back to a generic phrase, so the bold line is never empty.
        Text(Cloud.email(ctx).ifBlank { "your account" }, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = navy)
        // A timestamp of zero or less counts as no backup, so the suffix is then dropped entirely.
        val last = Backup.lastBackup(ctx).takeIf { it > 0 }
        // The date uses the device locale's short date and short time style, prefixed with a
        // separator dot.
        val ts = if (last != null) " · last backup ${java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(java.util.Date(last))}" else ""
        Text(
            "Backed up to your account: prayer history, qada, fasting, Hajj plan, settings and saved mosques$ts. It all comes back when you sign in on a new phone. Prayer groups are under Tracker › Groups.",
            fontSize = 13.sp,
            color = muted,
            modifier = Modifier.padding(top = 4.dp)
        )
        Row(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Sign-out clears the cloud session first, then updates local state so the UI returns
            // to the sign-in prompt.
            OutlinedButton(onClick = { Cloud.signOut(ctx); signedIn.value = false; accountMsg.value = "Signed out." }) { Text("Sign out") }
            // This button only raises the confirmDelete flag and deletes nothing itself.
            TextButton(onClick = { confirmDelete.value = true }) { Text("Delete account", color = Color(0xFFB71C1C)) }
        }
    }
    // The message survives branch changes until the caller or another action overwrites it.
    if (accountMsg.value.isNotBlank()) Text(accountMsg.value, fontSize = 12.sp, color = emerald, modifier = Modifier.padding(top = 6.dp))
}
