/*
 * Builds the quiet-mode settings screen, where the user picks how the phone is silenced and when:
 * at a mosque near prayer times, or by time alone. Choices are kept in the Compose state `o`, and
 * every change goes through `update`, which also saves it with Quiet. A `tick` counter is raised
 * on each resume and after saved-mosque edits, so the permission checks and the saved list are
 * read again. Permission gaps are shown with PermissionNote, whose button sends the user to the
 * system settings screens or asks for the permission.
 */
package com.draverio.smartazan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun QuietSettings() {
    val ctx = LocalContext.current
    // Loaded once, because remember has no key; after that only update changes it, so options
    // changed elsewhere while the screen is shown are not picked up.
    var o by remember { mutableStateOf(Quiet.options(ctx)) }
    // Bumping this counter makes the screen recompose; its value means nothing in itself.
    var tick by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current

    // Coming back from the system settings screens: re-check permissions and the quiet state.
    DisposableEffect(owner) {
        // When added to a lifecycle that is already resumed, the observer is brought up to date
        // and gets ON_RESUME at once, so tick++ and Quiet.refresh also run on first display.
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) {
                tick++
                Quiet.refresh(ctx)
            }
        }
        owner.lifecycle.addObserver(obs)
        // Removing the observer when the screen leaves, or when the owner changes and the effect
        // restarts, keeps observers from piling up on the lifecycle.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    val scope = rememberCoroutineScope()

    // Read so the permission checks below run again after a resume.
    tick
    // Both checks run again on every recomposition, so their results are only as fresh as the last
    // tick change or state change.
    val bgOk = Quiet.hasBackgroundLocation(ctx)
    val dndOk = Quiet.hasDndAccess(ctx)
    // If the context is not an Activity, this is null and every `activity?.requestPermissions`
    // call below quietly does nothing.
    val activity = ctx as? Activity

    // The state is set first so the screen redraws with the new choice, then the same object is
    // saved; a caller always passes a copy of o with one field changed.
    fun update(n: Quiet.Options) {
        o = n
        Quiet.save(ctx, n)
    }

    // The banner needs both a non-blank status message and Quiet reporting an active silence.
    if (Quiet.status.value.isNotBlank() && Quiet.active(ctx)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(GoldSoft)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the message take the leftover width, which keeps "Restore sound" at
            // the right edge.
            Text(Quiet.status.value, Modifier.weight(1f), color = NavyDeep, fontSize = 13.sp)
            Text(
                "Restore sound",
                Modifier
                    .clickable { scope.launch(Dispatchers.IO) { Quiet.restoreNow(ctx) } }
                    .padding(4.dp),
                color = NavyDeep,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    Text("Switch my phone to", color = Muted, fontSize = 13.sp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The first item of each pair is the value stored in Options.mode, and the second is the
        // label shown; the chip whose key equals o.mode is drawn filled.
        for ((k, label) in listOf("vibrate" to "Vibrate", "silent" to "Silent", "dnd" to "Do Not Disturb")) {
            val sel = o.mode == k
            Text(
                label,
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) NavyDeep else Color.White)
                    .border(1.dp, if (sel) NavyDeep else Line, RoundedCornerShape(10.dp))
                    .clickable { update(o.copy(mode = k)) }
                    .padding(12.dp, 8.dp),
                color = if (sel) Color.White else NavyDeep,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    // Shown for "silent" and "dnd" only. The app falls back to vibrate until DND access is
    // granted.
    if (o.mode != "vibrate" && !dndOk) {
        PermissionNote(
            "Silent and Do Not Disturb need \u201cDo Not Disturb access\u201d for Deen360. Until then it uses vibrate.",
            "Allow access"
        ) {
            // Opens the system page for notification policy access; when the user comes back,
            // ON_RESUME bumps tick, so dndOk is checked again and the note goes away once access
            // is on.
            ctx.startActivity(Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"))
        }
    }
    if (o.mode == "dnd") {
        Text(
            "Uses your phone's own Do Not Disturb exceptions (e.g. favourite contacts, repeat callers, alarms).",
            Modifier.padding(top = 4.dp),
            color = Muted,
            fontSize = 13.sp
        )
    }

    HorizontalDivider(Modifier.padding(vertical = 10.dp))

    val member = Paid.member.value
    // The new value is saved before any permission request, so the toggle stays on even if the
    // user then denies location.
    ToggleRow("\ud83d\udd4c At a mosque, near prayer times", o.mosque) { on ->
        update(o.copy(mosque = on))
        // Only turning the switch on triggers a request, and only while background location is
        // missing; request code 21 marks a fine-plus-coarse request.
        if (on && !bgOk) {
            activity?.requestPermissions(
                arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
                21
            )
        }
    }
    Text(
        "From 10 minutes before until 45 minutes after each prayer (Jumu'ah 2 hours; Isha in Ramadan with Taraweeh 2\u00bd hours). Sound comes back when you leave.",
        color = Muted,
        fontSize = 13.sp
    )

    // The mosque details appear only when the option is on and Paid.member is true.
    if (o.mosque && member) {
        if (!bgOk) {
            PermissionNote(
                "To notice when you arrive at a mosque, set Location to \u201cAllow all the time\u201d. Deen360 only checks for mosques \u2013 your location never leaves your phone.",
                "Open settings"
            ) {
                // Background location can only be asked for once fine location is granted.
                if (Build.VERSION.SDK_INT >= 29 &&
                    ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0
                ) {
                    // Request code 22 marks the background-only request; the branch is taken on
                    // API 29 and above once fine location reports 0, which is
                    // PackageManager.PERMISSION_GRANTED.
                    activity?.requestPermissions(arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION"), 22)
                } else {
                    activity?.requestPermissions(
                        arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
                        21
                    )
                }
            }
        }
        ToggleRow("Any mosque on the map", o.nearby) { update(o.copy(nearby = it)) }

        // Keyed on tick and o, the list is read again after Remove, after Save here, after a
        // resume, and after any option change.
        val saved = remember(tick, o) { Quiet.saved(ctx) }
        Text(
            if (saved.isEmpty())
                "Saved mosques: none yet. Tap \u201cSave\u201d on a mosque in Nearby Mosques, or save where you are now."
            else "Saved mosques:",
            color = Muted,
            fontSize = 13.sp
        )
        for (s in saved) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(AppIcons.Mosque, null, Modifier.size(16.dp), tint = Gold)
                Text(
                    s.name,
                    Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    color = Navy,
                    fontSize = 14.sp
                )
                Text(
                    "Remove",
                    Modifier
                        .clickable {
                            // Removing the mosque and then bumping tick is what makes the
                            // remembered list above reload without this entry.
                            Quiet.removeSaved(ctx, s)
                            tick++
                        }
                        .padding(6.dp),
                    color = Orange,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Text(
            "\uff0b Save where I am now as a mosque",
            Modifier
                .padding(top = 6.dp)
                .clickable {
                    // Launched in the composition's scope, so the lookup is cancelled if the
                    // screen leaves before deviceLocation returns.
                    scope.launch {
                        val l = deviceLocation(ctx)
                        if (l != null) {
                            // The current position is stored under the fixed name "My mosque";
                            // tick++ then reloads the list so the new entry appears.
                            Quiet.toggleSaved(ctx, "My mosque", l.latitude, l.longitude)
                            tick++
                        } else {
                            // A failed lookup writes to the shared Quiet.status instead of showing
                            // a local error.
                            Quiet.status.value =
                                "Couldn't find your location \u2013 open Nearby Mosques once and try again."
                        }
                    }
                }
                .padding(vertical = 6.dp),
            color = NavyDeep,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    HorizontalDivider(Modifier.padding(vertical = 10.dp))

    Text("Anywhere (by time only)", color = Navy, fontWeight = FontWeight.Bold)
    ToggleRow("Jumu'ah on Fridays (Dhuhr + 1\u00bd hours)", o.jumuah) { update(o.copy(jumuah = it)) }
    ToggleRow("Each prayer time", o.prayers) { update(o.copy(prayers = it)) }
    if (o.prayers) {
        Row(
            Modifier.padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("For", color = Muted, fontSize = 13.sp)
            // These are the only durations offered; a stored prayerMinutes outside this list
            // leaves no chip selected.
            for (m in listOf(10, 15, 20, 30)) {
                val sel = o.prayerMinutes == m
                Text(
                    "$m min",
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (sel) NavyDeep else Color.White)
                        .border(1.dp, if (sel) NavyDeep else Line, RoundedCornerShape(10.dp))
                        .clickable { update(o.copy(prayerMinutes = m)) }
                        .padding(10.dp, 6.dp),
                    color = if (sel) Color.White else NavyDeep,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
    ToggleRow("Taraweeh in Ramadan (Isha + 1 hour 40 min)", o.taraweeh) { update(o.copy(taraweeh = it)) }
    Text(
        "A quiet notification shows while your phone is silenced, with \u201cRestore sound now\u201d. If you change the sound yourself, Deen360 leaves it as you set it.",
        Modifier.padding(top = 6.dp),
        color = Muted,
        fontSize = 13.sp
    )
}

/** A boxed hint with an action button, used for missing permissions. */
@Composable
fun PermissionNote(text: String, button: String, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before background and border, so all three follow
    // the same 12dp rounded shape, and the last padding sits inside the border to space the
    // content.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Cream)
            .border(1.dp, Line, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Text(text, color = Navy, fontSize = 13.sp)
        Text(
            button,
            Modifier
                .padding(top = 6.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Gold)
                .clickable(onClick = onClick)
                .padding(12.dp, 7.dp),
            color = NavyDeep,
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }
}
