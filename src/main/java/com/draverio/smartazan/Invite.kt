/*
 * Remembers one invite code from incoming links. It is held in Compose state so readers recompose,
 * and saved under "code" in private preferences. load reads storage only while the code is unset,
 * handle stores a code parsed from an intent's URL, clear erases both copies, and link builds a
 * join URL.
 */
package com.draverio.smartazan

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Invite {
    private const val PREFS = "invite"
    const val WEB = "https://app.example/join/"
    var code by mutableStateOf<String?>(null); private set

    fun load(ctx: Context) { if (code == null) code = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("code", null) }

    /** call for every incoming intent — captures + remembers the code if present. */
    fun handle(ctx: Context, intent: Intent?): Boolean {
        val c = parse(intent?.dataString ?: return false) ?: return false
        code = c
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("code", c).apply()
        return true
    }

    /** forgets the remembered code. */
    fun clear(ctx: Context) {
        code = null
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("code").apply()
    }

    /**
     * Takes six letters or digits after join/ or code=, rejects longer runs, and upper-cases them:
     * ".../join/ab12cd" gives "AB12CD".
     */
    internal fun parse(url: String): String? =
        Regex("(?:/join/|join/|[?&]code=)([A-Za-z0-9]{6})(?![A-Za-z0-9])").find(url)?.groupValues?.get(1)?.uppercase()

    fun link(code: String): String = "$WEB${code.uppercase()}"
}
