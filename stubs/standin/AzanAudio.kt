/*
 * Stands in for the Adhan audio hosts: the catalog at https://smartazan.example/azan/azans.json, the
 * recordings it names (and the dua) under https://smartazan.example/azan/, and the chime files under
 * https://audio-host.example/azan/chimes/. Each known file answers a short silent WAV clip; any other
 * name answers 404.
 */
package standin

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

private val CATALOG = listOf(
    "Azan.mp3" to "Adhan (standard)",
    "Fajr.mp3" to "Fajr Adhan",
    "Makkah.mp3" to "Makkah – Masjid al-Haram",
    "Madinah.mp3" to "Madinah – Masjid an-Nabawi",
    "Istanbul-Blue-Mosque.mp3" to "Istanbul – Sultan Ahmed Mosque",
    "Cairo-Al-Azhar.mp3" to "Cairo – Al-Azhar",
)
private val OTHER_FILES = setOf("dua-after-adhan.mp3")
private val CHIMES = setOf("soft_bell.mp3", "wind_chimes.mp3", "gentle_tones.mp3", "classic_alarm.mp3")

internal fun azanAudioRoutes() {
    StandInServer.route("smartazan.example", "/azan") { req ->
        val name = req.rest.removePrefix("/")
        when {
            name == "azans.json" -> Reply.json(JSONObject().put("azans", JSONArray().apply {
                CATALOG.forEach { (file, label) -> put(JSONObject().put("file", file).put("label", label)) }
            }).toString())
            CATALOG.any { it.first == name } || name in OTHER_FILES -> Reply.bytes(silentWav(2), "audio/wav")
            else -> Reply.text("Not found: $name", 404)
        }
    }
    StandInServer.route("audio-host.example", "/azan/chimes") { req ->
        val name = req.rest.removePrefix("/")
        if (name in CHIMES) Reply.bytes(silentWav(1), "audio/wav") else Reply.text("Not found: $name", 404)
    }
}

/** A mono 8 kHz 16-bit PCM WAV of [seconds] of silence. */
private fun silentWav(seconds: Int): ByteArray {
    val rate = 8000
    val data = rate * 2 * seconds
    val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    head.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
    head.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    head.put("data".toByteArray()).putInt(data)
    return ByteArrayOutputStream().apply { write(head.array()); write(ByteArray(data)) }.toByteArray()
}
