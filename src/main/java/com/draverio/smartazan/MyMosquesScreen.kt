/*
 * "My mosques" (page 24): the places where the phone goes quiet. Mosque silence is switched here,
 * each saved place can be paused, renamed or removed, and "Save where I am now" finds the current
 * spot with locateAndName and opens it in the edit dialog before it is stored. A tick counter is
 * raised after every change and on resume, so the saved list and the permission check are read
 * again.
 */
package com.draverio.smartazan

import android.app.Activity
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/**
 * The options live in Compose state, while the saved list and the background-location check are
 * read again whenever tick changes; the dialog at the end serves both renaming and saving a new
 * place, chosen by isNew.
 */
@Composable
fun MyMosquesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // System back goes to onBack, the same as the Mosques link at the top.
    BackHandler(onBack = onBack)
    // Read once; after that the state is the source, and each change writes the whole object back
    // with Quiet.save.
    var o by remember { mutableStateOf(Quiet.options(ctx)) }
    var tick by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    // The observer is tied to the current owner and removed on dispose. Added to an owner that is
    // already resumed, it gets ON_RESUME at once, and again on every return, such as after a
    // permission dialog, so bgOk is checked anew.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, ev -> if (ev == Lifecycle.Event.ON_RESUME) tick++ }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }
    // Both reads happen only when tick changes, so every change to saved places must raise tick to
    // be shown.
    val saved = remember(tick) { Quiet.saved(ctx) }
    val bgOk = remember(tick) { Quiet.hasBackgroundLocation(ctx) }

    // locating blocks a second tap while a search runs; message holds the text shown under the
    // button.
    val locating = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // isNew picks add or update on Save, editing is the draft shown in the dialog (null hides it),
    // and original keeps the entry as it was so updateSaved can find the old one.
    val isNew = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Quiet.Saved?>(null) }
    var original by remember { mutableStateOf<Quiet.Saved?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 20.dp)
    ) {
        Text(
            "\u2039 Mosques",
            Modifier.clickable(onClick = onBack).padding(start = 18.dp, top = 10.dp),
            color = navyDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
        PageHeader(
            "My mosques",
            "\u0645\u064e\u0633\u064e\u0627\u062c\u0650\u062f\u0650\u064a",
            "Your phone goes quiet at these places",
            AppIcons.mosque,
            showSubtitle = true
        )
        Column(Modifier.padding(horizontal = 16.dp)) {
            SilencedBanner(Modifier.padding(vertical = 6.dp))
            // Turning silencing on or off writes the options at once; there is no separate save
            // step.
            ToggleRow("Silence my phone at mosques", o.mosque) {
                o = o.copy(mosque = it)
                Quiet.save(ctx, o)
            }
            // The note appears only while mosque silencing is on and background location is not
            // granted.
            if (o.mosque && !bgOk) {
                PermissionNote(
                    "To notice when you arrive, set Location to \u201cAllow all the time\u201d.",
                    "Allow location"
                ) {
                    // As in Quiet's settings: "all the time" can only be asked for once fine location is granted.
                    val bg = Build.VERSION.SDK_INT >= 29 && ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0
                    (ctx as? Activity)?.requestPermissions(
                        if (bg) arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION")
                        else arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"),
                        if (bg) 22 else 21
                    )
                }
            }

            Text(
                if (saved.isEmpty()) "No saved mosques yet. Save where you are now, or tap \u201cSave\u201d on a mosque in Nearby Mosques."
                else "Saved mosques",
                Modifier.padding(top = 10.dp),
                color = muted, fontSize = 13.sp
            )
            for (s in saved) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.White)
                        .border(1.dp, line, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(AppIcons.mosque, null, Modifier.size(20.dp), tint = gold)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(s.name, color = navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            (if (s.always) "Quiet the whole time I'm here" else "Quiet near prayer times") + " \u00b7 ${s.radius} m",
                            color = muted, fontSize = 12.sp
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Rename opens the dialog on this entry and remembers it as original,
                            // so Save replaces it rather than adding a copy.
                            Text("Rename", Modifier.clickable {
                                original = s; isNew.value = false; editing.value = s
                            }.padding(vertical = 4.dp), color = navyDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text("Remove", Modifier.clickable {
                                // Removal is stored first, then tick makes the list read again.
                                Quiet.removeSaved(ctx, s); tick++
                            }.padding(vertical = 4.dp), color = orange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    Switch(
                        checked = s.on,
                        onCheckedChange = { Quiet.updateSaved(ctx, s, s.copy(on = it)); tick++ },
                        colors = SwitchDefaults.colors(checkedThumbColor = gold, checkedTrackColor = navyDeep)
                    )
                }
            }

            Text(
                if (locating.value) "Finding where you are\u2026" else "\uff0b Save where I am now",
                Modifier
                    .padding(top = 12.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(gold)
                    .clickable(enabled = !locating.value) {
                        // Set before the launch so the button is disabled at once and a double tap
                        // cannot start two searches; the old message is cleared.
                        locating.value = true
                        message.value = null
                        // locateAndName is handed the holders themselves, not their values, so it
                        // can end the search, leave a message or open the dialog from the
                        // coroutine.
                        scope.launch { locateAndName(ctx, locating, message, isNew, editing) }
                    }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                color = navyDeep, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold
            )
            message.value?.let { Text(it, Modifier.padding(top = 6.dp), color = orange, fontSize = 13.sp) }
        }
    }

    // Shown while there is a draft. Each edit replaces editing with a copy, so e is always the
    // latest draft; dismissing or Cancel drops it and stores nothing.
    editing.value?.let { e ->
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(if (isNew.value) "Save this mosque" else "Edit mosque", color = navyDeep, fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    // On Save the name is trimmed, and a blank one becomes My mosque.
                    OutlinedTextField(
                        value = e.name,
                        onValueChange = { editing.value = e.copy(name = it) },
                        label = { Text("Name") },
                        singleLine = true
                    )
                    ToggleRow("Quiet the whole time I'm here", e.always) { editing.value = e.copy(always = it) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val named = e.copy(name = e.name.trim().ifBlank { "My mosque" })
                    if (isNew.value) {
                        // A new place also switches mosque silencing on if it was off, so the
                        // place takes effect as soon as it is saved.
                        Quiet.addSaved(ctx, named)
                        if (!o.mosque) { o = o.copy(mosque = true); Quiet.save(ctx, o) }
                    } else original?.let { Quiet.updateSaved(ctx, it, named) }
                    editing.value = null
                    tick++
                }) { Text("Save", color = navyDeep, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancel", color = muted) } }
        )
    }
}
