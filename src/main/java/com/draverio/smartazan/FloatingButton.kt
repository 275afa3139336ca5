/*
 * Two composables let the user turn the floating button on or off, and send them to the system
 * "display over other apps" page when Floating.canDraw reports that drawing is not allowed. Both
 * seed local Compose state from Floating and save changes through Floating.setEnabled. Each also
 * registers a lifecycle observer that calls Floating.start and refreshes its state on every
 * ON_RESUME, because returning from the system permission page resumes the host. FloatingSettings
 * refreshes by bumping a counter that forces recomposition, while FloatingHomeToggle recomputes
 * its flag inside the observer.
 */
package com.draverio.smartazan

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Settings panel for the on-screen Deen360 button: a switch plus a permission gate.
@Composable
fun FloatingSettings() {
    val ctx = LocalContext.current
    // remember reads Floating.enabled only once, so from then on this flag follows the user's taps
    // rather than the stored value.
    val on = remember { mutableStateOf(Floating.enabled(ctx)) }
    val tick = remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    // Keyed on owner, so a new lifecycle owner disposes the old observer and attaches a fresh one.
    // onDispose stops a removed composable from still calling Floating.start on later resumes.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) { tick.intValue++; Floating.start(ctx) }
        }
        owner.lifecycle.addObserver(obs); onDispose { owner.lifecycle.removeObserver(obs) }
    }
    // Reading tick recomposes after resume so the permission check below is refreshed.
    @Suppress("UNUSED_EXPRESSION") tick.intValue
    // This is re-evaluated on each recomposition. Together with the tick read above, it picks up a
    // permission granted in system settings.
    val allowed = Floating.canDraw(ctx)

    // The preference is saved before the permission check. Enabling without permission therefore
    // stores true and shows the switch as on, and the gold prompt below appears until drawing is
    // allowed.
    ToggleRow("\uD83D\uDFE1 Show the Deen360 button on screen", on.value) { v ->
        on.value = v; Floating.setEnabled(ctx, v)
        if (v && !Floating.canDraw(ctx)) {
            // The package: URI opens the overlay permission page for this app itself rather than
            // the list of all apps.
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
        }
    }
    Text("A small bubble that stays on screen over other apps. Tap it to open Deen360 or silence your phone for 15 min, 30 min, 1 hour or the rest of the day. Drag it anywhere.", color = muted, fontSize = 13.sp)
    // This uses the allowed value from the current composition, so the prompt disappears only
    // after a resume bumps tick and the check is repeated.
    if (on.value && !allowed) {
        Text("Allow \u201cDisplay over other apps\u201d for Deen360",
            modifier = Modifier.padding(top = 8.dp).clip(RoundedCornerShape(12.dp)).background(gold)
                .clickable { ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = navyDeep, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
    Text("Silencing uses the mode set in Auto-silence (vibrate unless you change it). You can also long-press the Deen360 app icon for the same shortcuts.",
        color = muted, fontSize = 12.5.sp, modifier = Modifier.padding(top = 6.dp))
}

// Compact home toggle row for the floating button; shows on only when enabled and allowed to draw.
@Composable
fun FloatingHomeToggle(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Here on means enabled and allowed together. The switch therefore stays off while the
    // permission is still pending.
    val on = remember { mutableStateOf(Floating.enabled(ctx) && Floating.canDraw(ctx)) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, ev -> if (ev == Lifecycle.Event.ON_RESUME) { Floating.start(ctx); on.value = Floating.enabled(ctx) && Floating.canDraw(ctx) } }
        owner.lifecycle.addObserver(obs); onDispose { owner.lifecycle.removeObserver(obs) }
    }
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
        .border(1.dp, line, RoundedCornerShape(16.dp))
        .clickable {
            // For example, when off, a tap makes v true and saves it. If canDraw is false, on
            // stays false and the permission page opens, and after it is granted the resume
            // observer sets on to true. A tap while on stores false.
            val v = !on.value; Floating.setEnabled(ctx, v); on.value = v && Floating.canDraw(ctx)
            if (v && !Floating.canDraw(ctx)) ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
        }.padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(AppIcons.phone, contentDescription = null, modifier = Modifier.size(22.dp), tint = gold)
        // The dialog's visibility is local state held in this row and resets if the row leaves
        // composition.
        val info = remember { mutableStateOf(false) }
        Text("Floating button", modifier = Modifier.padding(start = 12.dp), color = navyDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        IconButton(onClick = { info.value = true }, modifier = Modifier.size(32.dp)) { Icon(AppIcons.info, contentDescription = "More info", tint = gold) }
        // The weighted spacer pushes the switch to the far end of the row.
        Spacer(Modifier.weight(1f))
        if (info.value) AlertDialog(
            onDismissRequest = { info.value = false },
            confirmButton = { TextButton(onClick = { info.value = false }) { Text("Got it", color = gold) } },
            title = { Text("Floating Deen360 button", fontWeight = FontWeight.ExtraBold, color = navyDeep) },
            text = { Text("When on, a draggable button stays over all your apps. Tap it to open Deen360, see today's salah times, or silence your phone for a set duration. Requires \u201cdisplay over other apps\u201d permission.", color = navyDeep, fontSize = 13.sp) }
        )
        // With a null onCheckedChange the switch only displays state, so every toggle goes through
        // the row's clickable handler.
        Switch(checked = on.value, onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedThumbColor = gold, checkedTrackColor = navyDeep))
    }
}
