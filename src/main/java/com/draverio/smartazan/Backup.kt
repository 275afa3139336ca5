/*
 * Captures chosen SharedPreferences files into a type-tagged JSON snapshot, uploads it through
 * Cloud when its content changes, and writes it back into empty local files on restore. The watch
 * method registers one change listener per file, and each listener calls uploadSoon. That call
 * cancels any pending job and runs upload after a four-second delay on an IO scope. The hash and
 * time of the last upload live in backup_meta, which is not in the backed-up set. After a restore,
 * Reminders, Fasting, Quiet and Scheduler are called to re-plan from the restored values.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings cloud backup — keeps the listed preference files synced to the cloud
 * so a reinstall can restore them.
 *
 * Each file in SECTIONS is scanned; either every key is captured, or only the
 * listed names for files that mix settings with other state.
 *
 * Snapshot → upload on every settings change (listeners + debounce); restore
 * loads it into a fresh install.
 */
object Backup {

    /** File → names to back up (null = every key in the file backs up). */
    private val SECTIONS: Map<String, Set<String>?> = mapOf(
        "smart_azan" to null,
        "alarm_chime" to null,
        "spoken_alarm" to null,
        "reminders" to setOf("daily", "fullScreen", "remind", "weekly", "lead", "silencedUntil"),
        "quiet" to setOf("jumuah", "mosque", "nearby", "prayers", "taraweeh",
            "prayerMinutes", "mode", "saved", "names"),
        "fasting" to null,
        "hajj" to null,
        "qada_plan" to null,
        "travel" to null,
        "theme" to null,
        "tasbih" to null,
        "zakat" to null,
        "floating" to setOf("on"),
        "tutorial" to null
    )

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later debounced uploads
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pending: Job? = null
    /**
     * SharedPreferences holds change listeners only weakly, so this list keeps them alive. It also
     * marks whether watch has already run.
     */
    private val listeners = mutableListOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    /** Local bookkeeping (hash/last-backup time). */
    private fun meta(ctx: Context) =
        ctx.getSharedPreferences("backup_meta", Context.MODE_PRIVATE)

    /**
     * Every captured key of every file, each value tagged with its type ("t") so
     * restore can write it back with the matching SharedPreferences setter. A
     * pref type that isn't recognised is skipped.
     */
    fun snapshot(ctx: Context): JSONObject = JSONObject().apply {
        // A null keep set captures every key, while a non-null set passes only the names it lists.
        for ((file, keep) in SECTIONS) {
            val all = ctx.getSharedPreferences(file, Context.MODE_PRIVATE).all
            val sec = JSONObject()
            for ((k, v) in all) {
                if (keep != null && k !in keep) continue
                // For example, a string set {"a","b"} is stored as {"t":"ss","v":["a","b"]}.
                when (v) {
                    is Boolean -> sec.put(k, JSONObject().put("t", "b").put("v", v))
                    is Int     -> sec.put(k, JSONObject().put("t", "i").put("v", v))
                    is Long    -> sec.put(k, JSONObject().put("t", "l").put("v", v))
                    is Float   -> sec.put(k, JSONObject().put("t", "f").put("v", v))
                    is String  -> sec.put(k, JSONObject().put("t", "s").put("v", v))
                    is Set<*>  -> sec.put(k, JSONObject().put("t", "ss")
                        .put("v", JSONArray(v.map { it.toString() })))
                }
            }
            // Files with no captured keys are left out of the snapshot entirely.
            if (sec.length() > 0) put(file, sec)
        }
    }

    /** Upload (only when changed). */
    suspend fun upload(ctx: Context) {
        if (!Cloud.signedIn(ctx)) return
        // Only sync this device's settings up once the account's backup has been
        // restored here, so another account's on-device settings aren't stored
        // under the signed-in one.
        if (!Cloud.restoredHere(ctx)) return
        val snap = snapshot(ctx)
        // The hash covers the serialized text, so any difference in that text counts as a change.
        val hash = snap.toString().hashCode()
        if (meta(ctx).getInt("hash", 0) == hash) return
        // The hash and time are recorded only after putData returns, so a throwing upload is
        // retried on the next call.
        Cloud.putData(ctx, snap)
        meta(ctx).edit().putInt("hash", hash).putLong("at", System.currentTimeMillis()).apply()
    }

    /** Debounced upload — call after any settings change; batches rapid edits. */
    fun uploadSoon(ctx: Context) {
        // The application context lets the delayed job avoid holding on to an Activity.
        val app = ctx.applicationContext
        pending?.cancel()
        // Cancelling the previous job restarts the window. Edits at 0 s, 1 s and 2 s yield a
        // single upload at about 6 s. Errors from upload are swallowed.
        pending = scope.launch { delay(4000); runCatching { upload(app) } }
    }

    /** Watch every settings file and auto-upload shortly after any change. */
    fun watch(ctx: Context) {
        if (listeners.isNotEmpty()) return
        val app = ctx.applicationContext
        for (file in SECTIONS.keys) {
            // The key is ignored, so a change to any key in these files, even an uncaptured one,
            // schedules an upload.
            val l = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> uploadSoon(app) }
            listeners += l
            app.getSharedPreferences(file, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(l)
        }
    }

    /** Restore a filtered file if it isn't already set up. true = restored. */
    suspend fun restore(ctx: Context): Boolean {
        val data = Cloud.getData(ctx)
        var did = false
        for (file in data.keys()) {
            if (file !in SECTIONS) continue
            val prefs = ctx.getSharedPreferences(file, Context.MODE_PRIVATE)
            val keep = SECTIONS[file]
            // For quiet, a file holding only uncaptured keys still counts as empty and gets
            // restored.
            val existingKeys = prefs.all.filterKeys { keep == null || it in keep }
            // smart_azan is judged by whether AppSettings has a location, not by which keys exist.
            val needs = if (file == "smart_azan") !AppSettings.load(ctx).hasLocation
                        else existingKeys.isEmpty()
            if (!needs) continue
            val sec = data.getJSONObject(file)
            // Snapshot keys overwrite local ones, while local keys absent from the snapshot stay.
            // commit writes synchronously so the rescheduling below sees the restored values.
            prefs.edit().apply {
                for (k in sec.keys()) {
                    val e = sec.getJSONObject(k)
                    when (e.getString("t")) {
                        "b" -> putBoolean(k, e.getBoolean("v"))
                        "i" -> putInt(k, e.getInt("v"))
                        "l" -> putLong(k, e.getLong("v"))
                        "f" -> putFloat(k, e.getDouble("v").toFloat())
                        "s" -> putString(k, e.getString("v"))
                        "ss" -> {
                            val a = e.getJSONArray("v")
                            putStringSet(k, (0 until a.length()).map { a.getString(it) }.toSet())
                        }
                    }
                }
            }.commit()
            did = true
        }
        // Each call is wrapped on its own, so one failure does not stop the rest.
        if (did) {
            runCatching { Reminders.reschedule(ctx) }
            runCatching { Fasting.schedule(ctx) }
            runCatching { Quiet.refresh(ctx) }
            runCatching { Scheduler.scheduleNext(ctx) }
        }
        return did
    }

    /**
     * This is 0 until an upload has been recorded.
     */
    fun lastBackup(ctx: Context): Long = meta(ctx).getLong("at", 0L)
}
