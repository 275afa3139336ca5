/*
 * Keeps a single user-imported Adhan as one fixed file in app storage, with its display name and
 * an on flag in preferences. Import copies the file, checks that it plays, then records the name
 * and switches it on. Playback uses it only while the flag is on and the file exists.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

/** A user-imported Adhan, copied into app-private storage. */
object CustomAzan {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("custom_azan", Context.MODE_PRIVATE)
    private fun file(ctx: Context) = File(ctx.filesDir, "my_azan.audio")

    /**
     * Returns null when the file is gone, even if a name is still saved.
     */
    fun name(ctx: Context): String? = prefs(ctx).getString("name", null)?.takeIf { file(ctx).exists() }
    fun on(ctx: Context) = prefs(ctx).getBoolean("on", false)
    fun setOn(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("on", v).apply()

    fun active(ctx: Context): Uri? = if (on(ctx) && file(ctx).exists()) Uri.fromFile(file(ctx)) else null

    /**
     * Any failure, such as an unreadable stream or unplayable audio, returns null and leaves the
     * saved name and flag unchanged.
     */
    fun import(ctx: Context, uri: Uri): String? = runCatching {
        // Falls back to "My Adhan" when the query gives no cursor or no row.
        val n = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "My Adhan"
        // Writing to the one fixed file means a new import replaces the previous one.
        ctx.contentResolver.openInputStream(uri)!!.use { input -> FileOutputStream(file(ctx)).use { input.copyTo(it) } }
        MediaPlayer().apply { setDataSource(ctx, Uri.fromFile(file(ctx))); prepare(); release() } // validate
        prefs(ctx).edit().putString("name", n).putBoolean("on", true).apply()
        n
    }.getOrNull()

    /**
     * Clearing the preferences drops both the name and the on flag.
     */
    fun remove(ctx: Context) { file(ctx).delete(); prefs(ctx).edit().clear().apply() }
}
