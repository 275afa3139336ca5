/*
 * Talks to a remote HTTP service for sign-in, group leaderboard calls and a backup of the prayer
 * log. Every request goes through call, which adds the key and an optional bearer token and turns
 * non-2xx replies into CloudError. Authenticated requests go through rpc, which gets the token
 * from token() and retries once after a JWT error. The session lives in the "cloud" preferences. A
 * per-account marker file decides whether the first sync pulls (restoreLogs) before it pushes
 * (syncLogs), and locally cleared ticks wait in "cloud_clears" so the next push can unset them on
 * the server.
 */
package com.draverio.smartazan

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Deen360 Cloud: email-OTP and Google sign-in, a friends leaderboard and a
 *  backup of prayer logs. Thin client over plain HTTP. */
object Cloud {
    private const val URL_BASE = "https://cloud-project.example"
    private const val KEY = "YOUR_PUBLISHABLE_KEY"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("cloud", Context.MODE_PRIVATE)
    /**
     * Signed-in status rests only on a stored refresh token, so an expired access token still
     * counts as signed in because token() renews it.
     */
    fun signedIn(ctx: Context) = prefs(ctx).getString("refresh", null) != null
    fun email(ctx: Context) = prefs(ctx).getString("email", "") ?: ""

    class CloudError(msg: String) : Exception(msg)

    /**
     * Blocks the calling thread; every caller here wraps it in Dispatchers.IO. The body is sent as
     * UTF-8 bytes, and a body of null sends no output at all.
     */
    private fun call(method: String, path: String, body: String?, token: String?): String {
        val c = (URL(URL_BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12000; readTimeout = 20000
            setRequestProperty("apikey", KEY)
            setRequestProperty("Content-Type", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) { doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        }
        val code = c.responseCode
        /**
         * Error replies are read from errorStream, which can be null, and then the text is empty.
         */
        val text = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        c.disconnect()
        if (code !in 200..299) {
            // The message is taken from msg, then message, then error_description. A body that is
            // not JSON or has none of these falls back to text such as "Server error (503)".
            val msg = runCatching {
                val o = JSONObject(text)
                o.optString("msg").ifBlank { o.optString("message") }
                    .ifBlank { o.optString("error_description") }
            }.getOrNull().orEmpty()
            throw CloudError(msg.ifBlank { "Server error ($code)" })
        }
        return text
    }

    /**
     * The expiry is stored a minute early, so token() refreshes before the server rejects the
     * token; for example, expires_in 3600 gives now plus 3,540,000 ms, and a missing expires_in
     * counts as one hour. The email comes from the reply's user object, or stays as stored when
     * that object is absent.
     */
    private fun saveSession(ctx: Context, o: JSONObject) {
        prefs(ctx).edit()
            .putString("access", o.getString("access_token"))
            .putString("refresh", o.getString("refresh_token"))
            .putLong("expires", System.currentTimeMillis() + o.optLong("expires_in", 3600) * 1000 - 60000)
            .putString("email", o.optJSONObject("user")?.optString("email") ?: email(ctx))
            .apply()
    }

    // ---- Auth (one-time code by email) ----
    suspend fun sendCode(email: String) = withContext(Dispatchers.IO) {
        // create_user true lets the same request register a new address. No session is stored
        // until verifyCode succeeds.
        call("POST", "/auth/v1/otp", JSONObject()
            .put("email", email.trim()).put("create_user", true)
            .put("data", JSONObject().put("app", "deen360")).toString(), null)
        Unit
    }

    /**
     * A successful verify reply carries the tokens, so it goes straight into saveSession. A
     * rejected code surfaces as CloudError from call and stores nothing.
     */
    suspend fun verifyCode(ctx: Context, email: String, code: String) = withContext(Dispatchers.IO) {
        val r = JSONObject(call("POST", "/auth/v1/verify", JSONObject()
            .put("email", email.trim()).put("token", code.trim())
            .put("type", "email").toString(), null))
        saveSession(ctx, r)
    }

    suspend fun signInWithGoogle(ctx: Context, idToken: String) = withContext(Dispatchers.IO) {
        val r = JSONObject(call("POST", "/auth/v1/token?grant_type=id_token",
            JSONObject().put("provider", "google").put("id_token", idToken).toString(), null))
        saveSession(ctx, r)
    }

    /**
     * The marker is deleted before the prefs are cleared because its file name is derived from the
     * stored email; once that email is gone, restoredFlag would name a different file.
     */
    fun signOut(ctx: Context) {
        restoredFlag(ctx).delete()
        prefs(ctx).edit().clear().apply()
    }

    /**
     * Returns the cached access token until the stored expiry, and otherwise trades the refresh
     * token for a new session and saves it. Throws CloudError when no refresh token is stored.
     */
    private fun token(ctx: Context): String {
        val p = prefs(ctx)
        val refresh = p.getString("refresh", null) ?: throw CloudError("Please sign in")
        if (System.currentTimeMillis() < p.getLong("expires", 0)) {
            return p.getString("access", "")!!
        }
        val r = JSONObject(call("POST", "/auth/v1/token?grant_type=refresh_token",
            JSONObject().put("refresh_token", refresh).toString(), null))
        saveSession(ctx, r)
        return r.getString("access_token")
    }

    // ---- RPC ----
    suspend fun rpc(ctx: Context, name: String, args: JSONObject = JSONObject()): String =
        withContext(Dispatchers.IO) {
            try {
                call("POST", "/rest/v1/rpc/deen360_$name", args.toString(), token(ctx))
            } catch (e: CloudError) {
                // An error mentioning JWT is taken as a stale access token. Zeroing expires forces
                // token() to refresh, and the request is repeated once, so a second failure
                // propagates.
                if (e.message?.contains("JWT", ignoreCase = true) == true) {
                    prefs(ctx).edit().putLong("expires", 0).apply()  // token may have just expired
                    call("POST", "/rest/v1/rpc/deen360_$name", args.toString(), token(ctx))
                } else throw e
            }
        }

    // ---- Groups ----
    suspend fun me(ctx: Context) = JSONObject(rpc(ctx, "me"))
    suspend fun setName(ctx: Context, name: String) { rpc(ctx, "set_profile", JSONObject().put("p_name", name)) }
    suspend fun createGroup(ctx: Context, name: String) =
        JSONObject(rpc(ctx, "create_group", JSONObject().put("p_name", name)))
    suspend fun joinGroup(ctx: Context, code: String) =
        JSONObject(rpc(ctx, "join_group", JSONObject().put("p_code", code)))
    suspend fun leaveGroup(ctx: Context, id: String) { rpc(ctx, "leave_group", JSONObject().put("p_group", id)) }
    suspend fun removeMember(ctx: Context, group: String, user: String) {
        rpc(ctx, "remove_member", JSONObject().put("p_group", group).put("p_user", user))
    }
    /**
     * Asks for the group board over the last 35 days.
     */
    suspend fun board(ctx: Context, id: String) =
        JSONObject(rpc(ctx, "group_board", JSONObject().put("p_group", id).put("p_days", 35)))
    /** Deletes the account on the server, then signs out locally. */
    suspend fun deleteAccount(ctx: Context) { rpc(ctx, "delete_account"); signOut(ctx) }

    // ---- Private logging backup ----

    /** 5-bit mask of a day's MADE-UP prayers (qada), for the cloud. */
    private fun qadaMask(ctx: Context, d: LocalDate): Int {
        var m = 0
        // Bit i stands for PRAYERS[i]; for example, made-up marks on indices 0 and 3 give 1 + 8 =
        // 9.
        for (i in 0 until 5) if (Reminders.madeUp(ctx, d, PRAYERS[i])) m = m or (1 shl i)
        return m
    }

    /** Marks that this install has pulled the cloud history for the signed-in
     *  account; kept per device and per account, so a new install or another
     *  account pulls before it pushes. */
    private fun restoredFlag(ctx: Context) =
        File(ctx.noBackupFilesDir, "cloud_restored_${email(ctx).hashCode()}")
    /**
     * syncLogs and onAppOpen use this to choose between a first pull and a plain push.
     */
    fun restoredHere(ctx: Context) = restoredFlag(ctx).exists()

    // ---- Clears: prayer ticks/qada wiped locally whose next cloud push must
    //      actively unset the server's row (merge-up would resurrect them).
    //      date ISO -> "tickClearMask,qadaClearMask" (bits = PRAYERS index) ----

    private fun clears(ctx: Context) =
        ctx.getSharedPreferences("cloud_clears", Context.MODE_PRIVATE)

    /**
     * New bits are ORed into the stored pair, so clears accumulate: stored "1,0" plus tick 4
     * becomes "5,0". A call with both masks zero writes nothing, and unparsable parts count as 0.
     */
    fun noteCleared(ctx: Context, d: LocalDate, tick: Int = 0, qada: Int = 0) {
        if (tick == 0 && qada == 0) return
        val key = d.toString()
        val cur = (clears(ctx).getString(key, "0,0") ?: "0,0").split(",").map { it.toIntOrNull() ?: 0 }
        clears(ctx).edit().putString(key,
            "${cur[0] or tick},${(cur.getOrElse(1) { 0 }) or qada}").apply()
    }

    /** Undo (re-tick): the row is no longer to be unset at next push. */
    fun noteSet(ctx: Context, d: LocalDate, tick: Int = 0, qada: Int = 0) {
        // Days with no pending entry are left untouched.
        val key = d.toString()
        val cur = clears(ctx).getString(key, null) ?: return
        val p = cur.split(",").map { it.toIntOrNull() ?: 0 }
        // Re-set bits are removed from the pending pair, so "5,2" with tick 4 leaves "1,2". The
        // key is dropped once both masks reach zero.
        val t = p[0] and tick.inv()
        val q = (p.getOrElse(1) { 0 }) and qada.inv()
        if (t == 0 && q == 0) clears(ctx).edit().remove(key).apply()
        else clears(ctx).edit().putString(key, "$t,$q").apply()
    }

    /** Push this device's recent logs up to the cloud (merge-up). Days
     *  carrying device-local clears also send the bits to unset
     *  (see deen360_sync_logs). */
    suspend fun syncLogs(ctx: Context) {
        if (!signedIn(ctx)) return
        // restoreLogs writes the marker and then calls back here, so the push still happens after
        // the pull.
        if (!restoredHere(ctx)) { restoreLogs(ctx); return }  // pull before anything can overwrite
        val today = LocalDate.now()
        // Keys that do not parse as dates are skipped. Each entry becomes date to (tick clears,
        // qada clears).
        val pending = clears(ctx).all.mapNotNull { (iso, v) ->
            val d = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return@mapNotNull null
            val p = (v as? String ?: "0,0").split(",").map { it.toIntOrNull() ?: 0 }
            d to (p[0] to (p.getOrElse(1) { 0 }))
        }.toMap()
        // Rolling 60-day window plus every day with a pending clear; empty
        // days before yesterday are skipped.
        val days = (((0 until 60).map { today.minusDays(it.toLong()) }) + pending.keys).distinct()
        val arr = JSONArray()
        for (d in days) {
            val m = Tracker.mask(ctx, d)
            val q = qadaMask(ctx, d)
            val cl = pending[d]
            // Today, yesterday and any day with a pending clear are always sent, even when empty.
            if (m == 0 && q == 0 && cl == null && d < today.minusDays(1)) continue
            val day = JSONObject().put("day", d.toString()).put("mask", m).put("qada", q)
            if (cl != null) {
                // Bits ticked again since the clear are not unset: clear 5 with mask 1 sends clear
                // 4.
                day.put("clear", cl.first and m.inv())
                day.put("clear_qada", cl.second and q.inv())
            }
            arr.put(day)
        }
        rpc(ctx, "sync_logs", JSONObject().put("p_logs", arr))
        // Pending clears are dropped only after rpc returns, and only where nothing was noted for
        // the day meanwhile. If it throws, they stay for the next push, and lastSync is not updated.
        if (pending.isNotEmpty()) {
            val ed = clears(ctx).edit()
            pending.forEach { (d, p) -> if (clears(ctx).getString(d.toString(), null) == "${p.first},${p.second}") ed.remove(d.toString()) }
            ed.apply()
        }
        prefs(ctx).edit().putLong("lastSync", System.currentTimeMillis()).apply()
    }

    // ---- Settings + full-backup blob ----

    suspend fun putData(ctx: Context, data: JSONObject) {
        rpc(ctx, "put_data", JSONObject().put("p_data", data))
    }

    suspend fun getData(ctx: Context): JSONObject = JSONObject(rpc(ctx, "get_data"))

    /** Incremented after a cloud restore applied settings, so open screens
     *  can reload. */
    val restoredSettings: MutableIntState = mutableIntStateOf(0)

    /** Pulls the backup blob and the last 400 days of own logs from the
     *  server and merges them into local data (additive only), then pushes
     *  the merged history. */
    suspend fun restoreLogs(ctx: Context) {
        // Backup blob first; failures are ignored.
        try {
            // The counter rises only when Backup.restore returns true. Anything it throws is
            // swallowed so the log restore still runs.
            if (Backup.restore(ctx)) restoredSettings.intValue++
        } catch (_: Throwable) { /* best effort */ }
        // A row whose day fails to parse throws and ends the restore before the marker is written.
        val logs = JSONArray(rpc(ctx, "my_logs", JSONObject().put("p_days", 400)))
        for (i in 0 until logs.length()) {
            val o = logs.getJSONObject(i)
            val d = LocalDate.parse(o.getString("day"))
            val cloud = o.optInt("mask")
            val cloudQ = o.optInt("qada")
            // Prayers (OR-merge, so nothing of this device's is lost).
            val local = Tracker.mask(ctx, d)
            // OR-merge: cloud 6 with local 3 stores 7. When the cloud adds no bit, as with cloud 2
            // and local 3, nothing is written.
            if ((cloud or local) != local) Tracker.setMask(ctx, d, cloud or local)
            // Qada: bring back made-up marks only for prayers not already prayed.
            val prayedNow = Tracker.mask(ctx, d)
            for (b in 0 until 5) {
                if ((cloudQ and (1 shl b)) != 0 && (prayedNow and (1 shl b)) == 0 &&
                    !Reminders.madeUp(ctx, d, PRAYERS[b]))
                    Reminders.setMadeUp(ctx, d, PRAYERS[b], true, false)
            }
        }
        // The marker is written before syncLogs so that call pushes instead of calling restoreLogs
        // again.
        restoredFlag(ctx).writeText(System.currentTimeMillis().toString())
        // Push the merged history, then upload the backup blob.
        syncLogs(ctx)
        // Upload errors are ignored because the pull and push have already finished.
        try { Backup.upload(ctx) } catch (_: Throwable) { }
    }

    /** Call on every app open: restore-then-push or plain merge-up, then
     *  push to the watch. Runs off the main thread; errors are ignored. */
    fun onAppOpen(ctx: Context) {
        if (!signedIn(ctx)) return
        val app = ctx.applicationContext
        // A fresh scope not tied to any lifecycle. The application context is used so no Activity
        // is held by the coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (!restoredHere(app)) restoreLogs(app)   // catch-up from the cloud
                else { syncLogs(app); Backup.upload(app) } // plain merge-up
            } catch (_: Throwable) { }
            // Runs even when the cloud work failed, since that failure is caught separately.
            try { WearSync.pushNow(app) } catch (_: Throwable) { }
        }
    }
}
