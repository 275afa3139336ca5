/*
 * Holds every user setting as an immutable data class and round-trips it through a single JSON
 * string in a private SharedPreferences file. save writes the toJson output and then calls
 * WearSync.push. load parses that string back, falling back field by field to the constructor
 * defaults, and returns a whole default instance if parsing fails. The per-prayer map is rebuilt
 * from PRAYERS on load, so stored keys outside that list are dropped and missing ones get their
 * defaults.
 */
package com.draverio.smartazan

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** All user settings serialized to SharedPreferences as one JSON blob. */
data class AppSettings(
    val address: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val method: Int = 2,
    val madhab: String = "shafi",
    val playOnPhone: Boolean = true,
    val playOnCast: Boolean = false,
    val castTargets: List<CastTarget> = emptyList(),
    val castVolume: Int = 70,
    val phoneVolume: Int = 80,
    val lockScreen: Boolean = false,
    val duaAfterAzan: Boolean = true,
    val prayers: Map<String, PrayerSetting> = PRAYERS.associateWith {
        /**
         * Fajr gets its own default azan file, and every other prayer uses the general one.
         */
        PrayerSetting(azan = if (it == "Fajr") "Fajr.mp3" else "Azan.mp3")
    },
) {
    // True with both coordinates or with a non-blank address; a latitude without a longitude does
    // not count.
    val hasLocation: Boolean get() = (latitude != null && longitude != null) || address.isNotBlank()

    // Maps madhab to a numeric school: "hanafi" gives 1, and any other string, including an
    // unrecognised one, gives 0.
    val school: Int get() = if (madhab == "hanafi") 1 else 0

    fun toJson(): String {
        val o = JSONObject()
        o.put("address", address)
        // JSONObject.NULL keeps the key present with an explicit null, which load detects through
        // isNull.
        o.put("latitude", latitude ?: JSONObject.NULL)
        o.put("longitude", longitude ?: JSONObject.NULL)
        o.put("method", method)
        o.put("madhab", madhab)
        o.put("playOnPhone", playOnPhone)
        o.put("playOnCast", playOnCast)
        o.put("castVolume", castVolume)
        o.put("phoneVolume", phoneVolume)
        o.put("lockScreen", lockScreen)
        o.put("duaAfterAzan", duaAfterAzan)
        val arr = JSONArray()
        castTargets.forEach {
            arr.put(JSONObject().put("name", it.name).put("host", it.host).put("port", it.port))
        }
        o.put("castTargets", arr)
        val pm = JSONObject()
        prayers.forEach { (k, v) ->
            pm.put(k, JSONObject()
                .put("enabled", v.enabled).put("azan", v.azan)
                .put("offset", v.offset).put("sound", v.sound).put("chime", v.chime))
        }
        o.put("prayers", pm)
        return o.toString()
    }

    companion object {
        private const val PREFS = "smart_azan"
        private const val KEY = "settings"

        fun load(ctx: Context): AppSettings {
            val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
                ?: return AppSettings()
            return try {
                val o = JSONObject(raw)
                val d = AppSettings()
                val arr = o.optJSONArray("castTargets") ?: JSONArray()
                val pm = o.optJSONObject("prayers") ?: JSONObject()
                d.copy(
                    address = o.optString("address", ""),
                    latitude = if (o.isNull("latitude")) null else o.optDouble("latitude"),
                    longitude = if (o.isNull("longitude")) null else o.optDouble("longitude"),
                    method = o.optInt("method", 2),
                    madhab = o.optString("madhab", "shafi"),
                    playOnPhone = o.optBoolean("playOnPhone", true),
                    playOnCast = o.optBoolean("playOnCast", false),
                    castVolume = o.optInt("castVolume", 70),
                    phoneVolume = o.optInt("phoneVolume", 80),
                    lockScreen = o.optBoolean("lockScreen", false),
                    duaAfterAzan = o.optBoolean("duaAfterAzan", true),
                    castTargets = (0 until arr.length()).map {
                        val t = arr.getJSONObject(it)
                        // getString throws if name or host is missing, and the catch below then
                        // discards everything; a missing port becomes 8009.
                        CastTarget(t.getString("name"), t.getString("host"), t.optInt("port", 8009))
                    },
                    prayers = PRAYERS.associateWith { p ->
                        val ps = pm.optJSONObject(p)
                        val base = d.prayers.getValue(p)
                        // For a stored prayer entry, a missing "enabled" becomes false and a
                        // missing offset becomes 0, but a missing azan keeps the per-prayer
                        // default taken from base.
                        if (ps == null) base else PrayerSetting(
                            enabled = ps.optBoolean("enabled", false),
                            azan = ps.optString("azan", base.azan),
                            offset = ps.optInt("offset", 0),
                            sound = ps.optString("sound", "azan"),
                            chime = ps.optString("chime", "soft_bell"),
                        )
                    },
                )
            } catch (e: Exception) {
                // Any malformed JSON or wrongly typed value discards all stored settings rather
                // than applying them partially.
                AppSettings()
            }
        }

        fun save(ctx: Context, s: AppSettings) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the push that follows runs without waiting for the disk write.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, s.toJson()).apply()
            // Push the saved settings to the Wear watch.
            WearSync.push(ctx)
        }
    }
}
