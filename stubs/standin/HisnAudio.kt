/*
 * Stands in for the recitation host (recitations.example): GET /azan/hisn/<n>.mp3 answers a short
 * silent MP3 for each Hisn al-Muslim number that the hosted dua.json (src/main/assets/dua.json) carries,
 * 404 for any other name.
 */
package standin

import org.json.JSONObject

internal fun hisnAudioRoutes() {
    StandInServer.route("recitations.example", "/azan/hisn") { req ->
        val n = req.rest.removePrefix("/").removeSuffix(".mp3").toIntOrNull()
        if (req.rest.endsWith(".mp3") && n != null && n in RECORDED) Reply.bytes(silentMp3(frames = 38), "audio/mpeg")
        else Reply.text("Not found: ${req.rest}", 404)
    }
}

/** The "hisn" numbers of every item in the hosted dua document. */
private val RECORDED: Set<Int> by lazy {
    val chapters = JSONObject(assetFile("dua.json").readText()).getJSONArray("chapters")
    (0 until chapters.length()).flatMap { c ->
        val items = chapters.getJSONObject(c).getJSONArray("items")
        (0 until items.length()).map { items.getJSONObject(it).optInt("hisn", 0) }
    }.filter { it > 0 }.toSet()
}

/**
 * MPEG-1 Layer III frames at 128 kbit/s, 44.1 kHz, mono (417 bytes, 1152 samples each). Side
 * information and main data are all zero, which decodes to silence; 38 frames last about a second.
 */
internal fun silentMp3(frames: Int): ByteArray {
    val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC4.toByte() }
    return ByteArray(frame.size * frames) { frame[it % frame.size] }
}
