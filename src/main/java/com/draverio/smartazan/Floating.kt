/*
 * Keeps the on/off switch and screen position of a floating control in a private preferences file,
 * and carries out its quick actions. The actions are silencing the phone, toggling mosque silence,
 * saving the current spot as a mosque, and restoring sound. Enabling goes through start, so the
 * service only runs when the switch is on and overlay permission is held. Actions that touch Quiet
 * or location run on an IO coroutine. Their toasts are posted to the main looper, because a Toast
 * must be shown from a thread with a looper.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.provider.Settings
import android.widget.Toast
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The floating control's state + quiet actions. Drawn by [FloatingService].
 * Off by default.
 */
object Floating {

    /**
     * Every setting here lives in this one file, and writes use apply, so they are saved
     * asynchronously.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("floating", Context.MODE_PRIVATE)

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("on", false)

    /** Whether we've been granted "display over other apps". */
    fun canDraw(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("on", on).apply()
        // Disabling always stops the service, but enabling still depends on the permission check
        // in start.
        if (on) start(ctx) else ctx.stopService(Intent(ctx, FloatingService::class.java))
    }

    /** Start the service if the toggle is on and we can draw; a failed start is ignored. */
    fun start(ctx: Context) {
        if (!enabled(ctx) || !canDraw(ctx)) return
        runCatching { ctx.startForegroundService(Intent(ctx, FloatingService::class.java)) }
    }

    fun position(ctx: Context): Pair<Int, Int> {
        val p = prefs(ctx)
        // Until a position is saved, this returns x = -1 and y = 400.
        return p.getInt("x", -1) to p.getInt("y", 400)
    }

    fun savePosition(ctx: Context, x: Int, y: Int) {
        prefs(ctx).edit().putInt("x", x).putInt("y", y).apply()
    }

    /**
     * Silence the phone until a deadline, then show a toast.
     *  - minutes != null: for that many minutes from now.
     *  - minutes == null: until the start of tomorrow.
     */
    fun silence(ctx: Context, minutes: Int?) {
        // With null, the deadline is the next local midnight, so calling at 21:00 gives 00:00
        // tomorrow. With 30 at 10:00, it gives 10:30; the 60_000L literal makes the multiplication
        // Long.
        val until = if (minutes == null)
            LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        else System.currentTimeMillis() + minutes * 60_000L
        // Each call starts its own scope that nothing cancels, so silenceUntil runs off the main
        // thread.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            Quiet.silenceUntil(ctx.applicationContext, until)
            // Any mode other than "dnd" or "silent" is reported as vibrate.
            val how = when (Quiet.silenced(ctx)?.applied ?: Quiet.options(ctx).mode) { "dnd" -> "Do Not Disturb"; "silent" -> "silent"; else -> "vibrate" }
            // The deadline is formatted on a 12-hour clock, so 22:30 becomes "10:30 PM".
            val label = Instant.ofEpochMilli(until).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("h:mm a"))
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                Toast.makeText(ctx, if (minutes == null) "Phone on $how for the rest of the day"
                    else "Phone on $how until $label", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun toast(ctx: Context, msg: String) =
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }

    /** Turn automatic mosque silence on/off. */
    fun toggleMosqueSilence(ctx: Context) {
        // This reads, flips and saves the flag, and the toast reports the new value.
        val o = Quiet.options(ctx)
        val next = !o.mosque
        Quiet.save(ctx, o.copy(mosque = next))
        toast(ctx, when {
            !next -> "Mosque silence is off"
            // When turning on without background location permission, the toast points the user to
            // where it can be granted.
            !Quiet.hasBackgroundLocation(ctx) ->
                "Mosque silence is on – open Deen360 › My Mosques to allow location"
            else -> "Mosque silence is on"
        })
    }

    /**
     * Add the place you're standing at as a saved mosque and switch
     * mosque silence on.
     */
    fun saveThisMosque(ctx: Context) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val loc = deviceLocation(ctx)
            // With no fix, nothing is saved and mosque silence stays as it was.
            if (loc == null) { toast(ctx, "Couldn't find your location – turn on location and try again"); return@launch }
            // The duplicate check runs before geocoding, so no lookup is spent on a place already
            // saved.
            if (Quiet.isSaved(ctx, loc.latitude, loc.longitude)) { toast(ctx, "This mosque is already saved"); return@launch }
            // Any geocoder exception, or an empty result, leaves prox as null.
            val prox = runCatching {
                @Suppress("DEPRECATION")
                Geocoder(ctx, Locale.getDefault()).getFromLocation(loc.latitude, loc.longitude, 1)
                    ?.firstOrNull()?.featureName
            }.getOrNull()
            // A feature name with no letters, such as a bare house number, is replaced by a name
            // made from the current day and short month.
            val name = prox?.takeIf { it.any(Char::isLetter) }
                ?: "My mosque · ${LocalDate.now().format(DateTimeFormatter.ofPattern("d MMM"))}"
            Quiet.addSaved(ctx, Quiet.Saved(name, loc.latitude, loc.longitude, true, 120))
            // Saving a mosque also switches mosque silence on.
            val o = Quiet.options(ctx)
            // This only writes when the flag is off, leaving the existing setting untouched if it
            // is already on.
            if (!o.mosque) Quiet.save(ctx, o.copy(mosque = true))
            toast(ctx,
                if (Quiet.hasBackgroundLocation(ctx))
                    "Saved “$name” – your phone will go quiet here. Rename it in My Mosques."
                else
                    "Saved “$name”. To go quiet automatically, allow location “All the time” in Deen360 › My Mosques.")
        }
    }

    /** Undo quiet: restore sound now. */
    fun soundBack(ctx: Context) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            Quiet.restoreNow(ctx.applicationContext)
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                Toast.makeText(ctx, "Sound is back on", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
