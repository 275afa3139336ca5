/*
 * Shows the app's settings page as Compose UI and edits a draft copy of AppSettings. Each section
 * changes only the draft through copy(). The caller gets the draft through onSaved only when Save
 * is tapped, and Save first geocodes a typed address that has no coordinates yet. Work that
 * reaches outside the screen (prayer times, geocoding, speaker discovery, cloud account calls)
 * runs in the screen's coroutine scope, with the heavy parts on Dispatchers.IO, and writes its
 * result back into Compose state. A Basic/More switch picks between these sections and the paid
 * panel. Small helpers supply the toggle, slider and dropdown rows, the device location, the
 * battery settings link and widget pinning. MainActivity, the app shell that hosts every screen,
 * is at the end.
 */
package com.draverio.smartazan

import android.Manifest
import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


// A typed address that hasn't been turned into coordinates yet.
internal fun needsGeocoding(s: AppSettings) = s.latitude == null && s.address.isNotBlank()

@Composable
fun SettingsScreen(saved: AppSettings, onSaved: (AppSettings) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on saved, so the draft resets to the caller's value whenever a new saved object
    // arrives, and any edits not yet saved are dropped.
    val state = remember(saved) { mutableStateOf(saved) }
    var s by state
    // Starts from the cached catalog so the Adhan pickers have entries at once; the first
    // LaunchedEffect replaces it with a refreshed list.
    val catalogState = remember { mutableStateOf(AzanCatalog.cached(ctx)) }
    var catalog by catalogState
    // Maps a prayer name to today's time. It stays empty until refreshTimes succeeds, and while it
    // is empty the times card is hidden.
    val todayState = remember { mutableStateOf<Map<String, ZonedDateTime>>(emptyMap()) }
    var today by todayState
    val nextState = remember { mutableStateOf<Scheduler.Next?>(null) }
    var next by nextState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val foundState = remember { mutableStateOf<List<CastTarget>>(emptyList()) }
    val scanningState = remember { mutableStateOf(false) }
    val showIpDialogState = remember { mutableStateOf(false) }
    var showIpDialog by showIpDialogState
    var now by remember { mutableStateOf(ZonedDateTime.now()) }

    fun refreshTimes(settings: AppSettings) = refreshTimes(scope, ctx, todayState, nextState, messageState, settings)

    // The result callback is empty, so granting or refusing notifications changes nothing on this
    // screen.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) scope.launch {
            val loc = deviceLocation(ctx)
            if (loc == null) {
                message = "Couldn't get your location – type your city instead."
                return@launch
            }
            // Keeps the typed address and adds coordinates, so needsGeocoding is false afterwards
            // and Save skips geocoding.
            s = s.copy(latitude = loc.latitude, longitude = loc.longitude)
            // Reads s after the assignment, so the times use the new coordinates.
            refreshTimes(s)
        }
        else message = "Location permission denied – type your city instead."
    }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Notification permission is requested only on API 33 and later, where
            // POST_NOTIFICATIONS is a runtime permission.
            permissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        }
        // Refresh the catalog so newly added Adhans appear in the pickers.
        catalog = withContext(Dispatchers.IO) { AzanCatalog.refresh(ctx) }
        // Runs after the catalog refresh in the same coroutine, so a slow refresh delays the first
        // calculation of the times.
        refreshTimes(s)
    }
    // Keep the clock live; a success note doesn't linger.
    LaunchedEffect(Unit) {
        // The loop stops when the screen leaves composition, because LaunchedEffect cancels it at
        // the delay.
        while (true) {
            delay(30_000)
            now = ZonedDateTime.now()
            // Only success notes, which start with ✔, are cleared; errors stay until something
            // replaces them. A note set just before a tick may disappear in under 30 seconds.
            if (message.startsWith("✔")) message = ""
        }
    }

    // The whole page scrolls as one column. The IP dialog is drawn outside it, on top.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader("Settings", "الإعدادات",
            "Location, speakers and Adhan for each prayer", AppIcons.gear)
        // ----- Account -----
        val signedInState = remember { mutableStateOf(Cloud.signedIn(ctx)) }
        var signedIn by signedInState
        // Account state is remembered inside the column. signedIn is read from Cloud once, on
        // first composition.
        val confirmDeleteState = remember { mutableStateOf(false) }
        var confirmDelete by confirmDeleteState
        val accountMsgState = remember { mutableStateOf("") }
        var accountMsg by accountMsgState
        // The section opens by itself while signed out, and its summary shows the account email
        // once signed in.
        Section("Account", icon = AppIcons.hands,
            summary = if (signedIn) "Signed in · ${Cloud.email(ctx)}" else "Sign in to save your history",
            initiallyExpanded = !signedIn) {
            SettingsAccountContent(ctx, signedInState, accountMsgState, confirmDeleteState)
        }
        // Deletion happens only through this dialog, and both of its buttons close it first.
        if (confirmDelete) {
            AlertDialog(
                onDismissRequest = { confirmDelete = false },
                confirmButton = {
                    OutlinedButton(onClick = {
                        confirmDelete = false
                        accountMsg = "Deleting…"
                        scope.launch {
                            // Cloud.deleteAccount runs on IO; the message of what it throws is
                            // shown as it is.
                            val error = withContext(Dispatchers.IO) { runCatching { Cloud.deleteAccount(ctx) }.exceptionOrNull()?.let { it.message ?: "$it" } }
                            if (error == null) {
                                signedIn = false
                                accountMsg = "Your account and all your data have been deleted."
                            } else accountMsg = error
                        }
                    }) { Text("Delete everything") }
                },
                dismissButton = {
                    OutlinedButton(onClick = { confirmDelete = false }) { Text("Keep my data") }
                },
                title = { Text("Delete your data?", color = navy, fontWeight = FontWeight.Bold) },
                text = { Text("Your account, and every prayer it holds, will be removed.",
                    color = muted) })
        }
        // "Basic" (free) vs "More features" (paid); follows the "More" tab of the bottom bar.
        var paidTab by remember { mutableStateOf(Nav.moreTab.value) }
        // Keyed on the bottom bar's value, so a change there switches this page to match. A tap on
        // the two-segment switch overrides it until the next change.
        LaunchedEffect(Nav.moreTab.value) { paidTab = Nav.moreTab.value }
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(14.dp)).background(Color.White)
                .border(1.dp, line, RoundedCornerShape(14.dp)).padding(4.dp)) {
            // Each pair is the paid flag and its label; the selected segment is filled navyDeep
            // with white text.
            listOf(false to "Basic", true to "More features").forEach { (paid, lbl) ->
                val on = paidTab == paid
                Row(Modifier.weight(1f).clip(RoundedCornerShape(11.dp))
                        .background(if (on) navyDeep else Color.Transparent)
                        .clickable { paidTab = paid }.padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Text(lbl, color = if (on) Color.White else navyDeep,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Basic edits the draft s. The paid branch receives saved and onSaved, not the draft, so
        // unsaved Basic edits don't reach it.
        if (!paidTab) {
            // The same message also appears under the Save button.
            if (message.isNotBlank()) Text(message, color = muted, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

            // ----- Madhab -----
            // Shown as names; the stored value is the key.
            val madhabs = listOf("hanafi" to "Hanafi", "shafi" to "Shafi'i",
                "maliki" to "Maliki", "hanbali" to "Hanbali", "jafari" to "Ja'fari (Shia)")
            // The summary turns the stored key into its name, for example "jafari" into "Ja'fari
            // (Shia)". A key not in the list shows "Shafi'i".
            Section("Madhab", icon = AppIcons.book,
                summary = madhabs.firstOrNull { it.first == s.madhab }?.second ?: "Shafi'i", initiallyExpanded = false) {
                SettingsMadhabContent(madhabs, state)
            }
            // ----- Location & prayer times -----
            Section("Location & prayer times", icon = AppIcons.pin,
                summary = "${if (s.address.isBlank()) "Not set" else s.address} · ${METHODS.firstOrNull { it.first == s.method }?.second.orEmpty()}",
                initiallyExpanded = !s.hasLocation) {
                // The section opens by itself while there is no location. Its summary joins the
                // address, or "Not set", with the method's label.
                SettingsLocationContent(state, scope, ctx, locationLauncher, todayState, nextState, messageState).Content()
                if (today.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth().padding(top = 8.dp)
                            .background(Surface2, RoundedCornerShape(12.dp)).padding(12.dp)) {
                        // Sorting by time lists the prayers in the order they fall in the day,
                        // whatever the map's order.
                        today.entries.sortedBy { it.value }.forEach { (p, dt) ->
                            Row(Modifier.fillMaxWidth()) {
                                // Capitalises the stored name, so "fajr" shows as "Fajr".
                                Text(p.replaceFirstChar { it.uppercase() }, Modifier.weight(1f), color = navy, fontSize = 14.sp)
                                Text(dt.format(TIME), color = navy, fontSize = 14.sp)
                            }
                        }
                    }
                }
            }

            // ----- Where it plays (phone speaker + speakers on Wi-Fi) -----
            Section("Where the Adhan plays", 1, AppIcons.speaker,
                listOfNotNull(if (s.playOnPhone) "Phone" else null, if (s.playOnCast) "${s.castTargets.size} speaker(s)" else null).joinToString(" + ").ifBlank { "Muted" },
                false) {
                SettingsPlaybackContent(state, scope, ctx, scanningState, foundState, messageState, showIpDialogState)()
            }

            // ----- Adhan or alarm per prayer -----
            Section("Adhan or alarm for each prayer", 2, AppIcons.bell,
                "${PRAYERS.count { s.prayers[it]?.enabled == true }} of 5 prayers on", false) {
                Column { PrayerSettingsRows(state, ctx, this, todayState, catalogState)() }
            }

            // ----- Lock-screen & home-screen widgets -----
            Section("Lock screen & widgets", 3, AppIcons.widget,
                if (s.lockScreen) "Next prayer countdown in notifications" else "Add prayer and verse widgets", false) {
                // Held in the draft like the other fields, so it reaches onSaved only when Save is
                // tapped.
                ToggleRow("Show the next prayer countdown on the lock screen", s.lockScreen) {
                    s = s.copy(lockScreen = it)
                }
                Text("Add widgets to your home screen. Tap one to place it, or use your launcher's widget picker:",
                    color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                // Each button passes its widget class to pinWidget, which asks the launcher to
                // place it or shows how to add it by hand.
                Button(onClick = { pinWidget(ctx, NextPrayerWidget::class.java) },
                    colors = ButtonDefaults.buttonColors(containerColor = orange),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("Add Next-prayer widget") }
                Button(onClick = { pinWidget(ctx, VerseWidget::class.java) },
                    colors = ButtonDefaults.buttonColors(containerColor = orange),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text("Add Hadith & Ayah widget") }
            }

            // ----- Reminders & summaries -----
            Section("Reminders & summaries", 4, AppIcons.bell,
                listOfNotNull(if (Reminders.remindOn(ctx)) "Before prayers end" else null,
                    if (Reminders.dailyOn(ctx)) "daily" else null, if (Reminders.weeklyOn(ctx)) "weekly" else null).joinToString(" · ").ifBlank { "Off" },
                false) {
                // These flags are not part of AppSettings. Each toggle writes straight through a
                // Reminders setter without waiting for Save, and the remembered copies keep the
                // switches in step.
                val context = LocalContext.current
                var remindOn by remember { mutableStateOf(Reminders.remindOn(context)) }
                var dailyOn by remember { mutableStateOf(Reminders.dailyOn(context)) }
                var weeklyOn by remember { mutableStateOf(Reminders.weeklyOn(context)) }
                Text("Optional and off by default — set the ones you want, then Save. They move with the next prayer.",
                    color = muted, fontSize = 13.sp)
                ToggleRow("Remind me just before prayer ends", remindOn) {
                    remindOn = it; Reminders.setRemindOn(context, it)
                }
                ToggleRow("Daily Quran reminder", dailyOn) {
                    dailyOn = it; Reminders.setDailyOn(context, it)
                }
                ToggleRow("Weekly summary", weeklyOn) {
                    weeklyOn = it; Reminders.setWeeklyOn(context, it)
                }
            }

            // ----- Help -----
            Section("Help", 6, AppIcons.quote, "Tutorial, support and privacy", false) {
                // The tutorial opens as a separate activity inside the app.
                Text("New here? This opens a step-by-step tour of every screen and feature.",
                    color = muted, fontSize = 13.sp)
                Button(onClick = { ctx.startActivity(Intent(ctx, TutorialActivity::class.java)) },
                    modifier = Modifier.padding(top = 6.dp), shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = orange)) { Text("Open tutorial") }
                Spacer(Modifier.height(10.dp))
                // Tapping the text opens an external page with ACTION_VIEW.
                Text("Privacy Policy", color = orange, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy")))
                    })
                Text("Questions or bugs: support@vendor.example", color = muted, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 4.dp))
            }

            // ----- Save & controls -----
            var savedFlash by remember { mutableStateOf(false) }
            Column(Modifier.padding(16.dp)) {
                // Save fills in any missing coordinates, hands the draft over, syncs the next time
                // and shows a short confirmation.
                Button(onClick = {
                    scope.launch {
                        // A typed city needs coordinates before times can be worked out.
                        if (needsGeocoding(s)) {
                            // Geocodes on IO. A null result sets a message and returns before
                            // onSaved, so nothing is saved.
                            val loc = withContext(Dispatchers.IO) { PrayerTimes.geocode(ctx, s.address) }
                            if (loc == null) {
                                message = "Couldn't find “${s.address}”. Check the city name or tap Use my location."
                                return@launch
                            }
                            // The coordinates go into the draft before onSaved, so the saved copy
                            // has them; for example, a typed city with latitude null gets its
                            // coordinates here.
                            s = s.copy(latitude = loc.latitude, longitude = loc.longitude)
                        }
                        // The draft is handed over first, and the next time and the times list are
                        // then worked out from the same s; a cleared address leaves no next time.
                        onSaved(s)
                        next = if (s.hasLocation) Scheduler.nextSync(ctx, s) else null
                        refreshTimes(s)
                        // The ✔ prefix selects the success colour below and lets the 30-second
                        // loop clear the note.
                        message = "✔ Saved · next times synced"
                        // The button flips to its saved state for 1.4 seconds; another tap in that
                        // time starts a new coroutine that sets the flag again.
                        savedFlash = true
                        delay(1400)
                        savedFlash = false
                    }
                }, modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (savedFlash) Color(0xFF059669) else orange)) {
                    Text(if (savedFlash) "Saved ✔" else "Save")
                }

                // The colour comes from the same ✔ prefix check the clock loop uses.
                if (message.isNotBlank()) Text(message, color = if (message.startsWith("✔")) Color(0xFF059669) else orange,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { AzanService.stop(ctx) }) { Text("Stop Adhan") }
                    // Opens the app's system details page for this package.
                    OutlinedButton(onClick = { openBatterySettings(ctx) }) { Text("Battery settings") }
                }
                Text("Tip: set Deen360's battery usage to \"Unrestricted\" so the Adhan always plays on time.",
                    color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // The year is read from LocalDate each time this text composes.
            Text("© ${LocalDate.now().year} Sample Vendor Co. · vendor.example\n" +
                "Deen360™ is a trademark of Sample Vendor Co.", color = muted, fontSize = 12.5.sp, modifier = Modifier.fillMaxWidth().padding(16.dp).clickable {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/products/deen360")))
                })
        } else {
            // ----- More features (paid)
            MoreFeaturesPanel(saved, onSaved)
        }
    }

    // The dialog sits outside the scrolling column, so it shows on top of the whole page.
    if (showIpDialog) {
        // Remembered inside the if block, so the text is dropped when the dialog closes and each
        // opening starts empty.
        val ipState = remember { mutableStateOf("") }
        var ip by ipState
        AlertDialog(onDismissRequest = { showIpDialog = false },
            confirmButton = { SettingsIpButton(scope, state, showIpDialogState, ipState, messageState) },
            dismissButton = { SettingsCloseButton(showIpDialogState) },
            title = { Text("Add a speaker by IP") },
            text = {
                Column {
                    Text("Find the speaker's IP on its display or in your router's device list.",
                        color = muted, fontSize = 13.sp)
                    OutlinedTextField(value = ip, onValueChange = { ip = it },
                        label = { Text("e.g. 192.168.1.40") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                }
            })
    }
}

// Recomputes today's times and the next prayer into the given states; needs a known position.
internal fun refreshTimes(
    scope: CoroutineScope, ctx: Context, today: MutableState<Map<String, ZonedDateTime>>,
    next: MutableState<Scheduler.Next?>, message: MutableState<String>, settings: AppSettings,
) {
    // Returns without doing anything when the settings have no coordinates, for example right
    // after the address field is edited, because that clears latitude and longitude.
    if (!settings.hasLocation) return
    scope.launch {
        try {
            // The times are computed off the main thread. nextSync then runs in the launched
            // coroutine without a dispatcher switch.
            today.value = withContext(Dispatchers.IO) { PrayerTimes.today(ctx, settings) }
            next.value = Scheduler.nextSync(ctx, settings)
        } catch (e: Exception) {
            // If either step fails, the earlier today and next values stay in place and only
            // the message changes.
            message.value = "Couldn't work out prayer times: ${e.message}"
        }
    }
}

// Each scan replaces the earlier found list; scanning goes back to false when it ends.
internal suspend fun scanForSpeakers(
    ctx: Context, found: MutableState<List<CastTarget>>, scanning: MutableState<Boolean>, message: MutableState<String>,
) {
    message.value = "Locating speakers…"
    found.value = CastDiscovery.scan(ctx)
    message.value = if (found.value.isEmpty()) "No speakers found. Same Wi-Fi?" else "Found ${found.value.size} speaker(s)."
    scanning.value = false
}

// Reusable toggle row
@Composable
fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes all the spare width, which pushes the switch to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = navy)
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = orange))
    }
}

@Composable
fun VolumeRow(label: String, value: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed width keeps the sliders lined up across prayers.
        Text("$label $value%", color = muted, fontSize = 13.sp, modifier = Modifier.width(130.dp))
        // toInt truncates, so a slider at 57.9 reports 57.
        Slider(value.toFloat(), { onChange(it.toInt()) }, valueRange = 0f..100f,
            colors = SliderDefaults.colors(thumbColor = orange, activeTrackColor = orange))
    }
}

/**
 * Keeps its own open flag. selected is only displayed, and the caller maps a picked string back to
 * its value; a null label leaves out the caption.
 */
@Composable
fun Picker(label: String?, selected: String, options: List<String>, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column(modifier = Modifier.padding(top = 8.dp)) {
        if (label != null) Text(label, color = muted, fontSize = 13.sp)
        Box {
            OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp)) { Text(selected) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Choosing an option calls onPick first and then closes the menu.
                options.forEach { o -> DropdownMenuItem(text = { Text(o) }, onClick = { onPick(o); open = false }) }
            }
        }
    }
}

/** Best-effort device location: the newest last-known fix from any enabled provider, or null. */
@SuppressLint("MissingPermission")
suspend fun deviceLocation(ctx: Context): Location? = withContext(Dispatchers.IO) {
    // Any exception outside the per-provider reads, such as a failed service lookup, makes the
    // result null.
    try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are asked, and one that throws is skipped. The fix with the
        // latest time wins, so a fix at time 250 beats one at 100; no fixes gives null.
        lm.getProviders(true).mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    } catch (_: Exception) { null }
}

private fun openBatterySettings(ctx: Context) {
    // Builds a "package:" URI for this app's own details page.
    val i = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
    ctx.startActivity(i)
}

/**
 * A static hint shown only while casting to speakers is turned on.
 */
@Composable fun SameWifiNote() {
    Row(Modifier.padding(top = 8.dp).fillMaxWidth()
        .background(Color(0xFFFFF7ED), RoundedCornerShape(10.dp))
        .border(1.dp, Color(0xFFF5D9A8), RoundedCornerShape(10.dp))
        .padding(10.dp), verticalAlignment = Alignment.Top) {
        Icon(AppIcons.info, null, Modifier.size(18.dp), tint = Color(0xFFB7791F))
        Text("Your phone must be on the same Wi-Fi as your speakers. When you're away from " +
            "home, the Adhan plays on this phone only. To keep speakers playing while you're " +
            "out, run Deen360 for Windows on a PC at home.",
            color = Color(0xFF7C4A03), fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(start = 8.dp))
    }
}

/** Ask the launcher to pin one of our widgets onto the home screen. */
internal fun pinWidget(ctx: Context, cls: Class<*>) {
    val awm = AppWidgetManager.getInstance(ctx)
    // Asks the launcher to pin only if it reports pin support; requestPinAppWidget is given no
    // extras and no callback.
    if (awm.isRequestPinAppWidgetSupported) {
        awm.requestPinAppWidget(ComponentName(ctx, cls), null, null)
    } else {
        // Launchers without pin support get a toast explaining how to add the widget by hand.
        Toast.makeText(ctx, "Long-press your home screen, tap Widgets and find Deen360.", Toast.LENGTH_LONG).show()
    }
}

// The bottom bar: Home, Prayers, Qibla, Tracker and More.
private val TABS = listOf(
    Tab(0, AppIcons.home, "Home", Color(0xFF0B1630)),
    Tab(1, AppIcons.clock, "Prayers", Color(0xFF2B4A8C)),
    Tab(7, AppIcons.kaaba, "Qibla", Color(0xFF7E5E1C), R.drawable.ic_kaaba_color),
    Tab(3, AppIcons.check, "Tracker", Color(0xFF12895F)),
    Tab(23, AppIcons.grid, "More", GoldText),
)

/**
 * The app shell: one copy of the settings and the selected page, shared by every screen. Widgets,
 * notifications and shortcuts open it with "open_page" (a page index) or "silence" ("15", "30",
 * "60" minutes or "day").
 */
class MainActivity : ComponentActivity() {
    private lateinit var saved: MutableState<AppSettings>
    private val tab = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTheme.load(this)
        saved = mutableStateOf(AppSettings.load(this))
        Invite.load(this)
        handle(intent, savedInstanceState == null)
        Cloud.onAppOpen(this)
        Backup.watch(this)
        Give.connect(this)
        Give.recordOpen(this)
        Tutorial.showIfFirstRun(this)
        // The watch gets the settings again, and the next Adhan is armed, on every app open.
        WearSync.push(this)
        lifecycleScope.launch { ScheduleNextCatching(this@MainActivity).execute() }
        lifecycleScope.launch { Travel.check(this@MainActivity) }
        setContent { Content() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    // A rebuilt activity (rotation, return from recents) gets its old intent again: it does not silence again.
    private fun handle(intent: Intent?, fresh: Boolean = true) {
        if (intent == null) return
        if (intent.hasExtra("open_page")) tab.intValue = intent.getIntExtra("open_page", 0)
        // A group invite link opens the Tracker, whose Groups tab takes the code.
        if (Invite.handle(this, intent)) tab.intValue = 3
        // "day" is no number, so it silences until midnight.
        if (fresh) intent.getStringExtra("silence")?.let { Floating.silence(this, it.toIntOrNull()) }
    }

    @Composable
    internal fun Content() {
        val ctx = this
        val content = remember { SmartAzanAppContent(ctx, saved, tab) }
        // Whatever a screen changes is stored at once; the alarm and the widgets then follow it.
        LaunchedEffect(Unit) {
            snapshotFlow { saved.value }.drop(1).collect { s ->
                AppSettings.save(ctx, s)
                ScheduleNextCoroutine(ctx).execute()
            }
        }
        // Settings that a cloud restore brought back replace the shell's copy.
        LaunchedEffect(Cloud.restoredSettings.intValue) {
            if (Cloud.restoredSettings.intValue > 0) saved.value = AppSettings.load(ctx)
        }
        // So does a city that travel mode switched to.
        LaunchedEffect(Travel.changed.intValue) {
            if (Travel.changed.intValue > 0) saved.value = AppSettings.load(ctx)
        }
        // A page asked for through Nav (the paid panel's cards) opens once.
        LaunchedEffect(Nav.openPage.value) {
            Nav.openPage.value?.let { tab.intValue = it; Nav.openPage.value = null }
        }
        // Back leads to Home first, and leaves the app from there.
        BackHandler(enabled = tab.intValue != 0) { tab.intValue = 0 }
        Box(Modifier.fillMaxSize().background(cream)) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(end = 4.dp), horizontalArrangement = Arrangement.End) {
                    IconButton(onClick = { tab.intValue = 4 }) { Icon(AppIcons.gear, "Settings", tint = navyDeep) }
                }
                AnimatedContent(tab.intValue, Modifier.weight(1f), label = "page") { t -> content(this, t) }
                NavigationBar(containerColor = Color.White) {
                    TABS.forEach { t ->
                        NavigationBarItem(selected = tab.intValue == t.page, onClick = { tab.intValue = t.page },
                            icon = {
                                if (t.drawable != null) Icon(painterResource(t.drawable), t.label, Modifier.size(24.dp), tint = Color.Unspecified)
                                else Icon(t.icon, t.label)
                            },
                            label = { Text(t.label) },
                            colors = NavigationBarItemDefaults.colors(selectedIconColor = t.color,
                                selectedTextColor = t.color, indicatorColor = goldSoft))
                    }
                }
            }
            TutorialOverlay(ctx) { tab.intValue = 4 }
            TickCheckDialog()
            GivePrompt { tab.intValue = 16 }
        }
    }
}

// Shown at the opening milestones that Give.recordOpen marks, until given or dismissed.
@Composable
private fun GivePrompt(onOpenGive: () -> Unit) {
    val ctx = LocalContext.current
    val show = remember { mutableStateOf(Give.isDue(ctx)) }
    val selected = remember { mutableStateOf<GiveOption?>(null) }
    if (!show.value) return
    val close = { Give.dismiss(ctx); show.value = false }
    Dialog(onDismissRequest = close) {
        Surface(shape = RoundedCornerShape(22.dp), color = Color.White) {
            GivePromptContent(ctx, Give.givenAt(ctx) > 0, Give.oneTime.value, selected, show, close, onOpenGive)
        }
    }
}
