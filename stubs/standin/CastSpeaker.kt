/*
 * Stands in for a Google Cast speaker's control channel (TLS on HOST:8009, Cast V2): one speaker on
 * 127.0.0.1 and a free port, running the Default Media Receiver when asked. Each message is a 4-byte
 * big-endian length and a protobuf CastMessage (encoded and decoded here by hand); the device-auth
 * challenge is answered without error, the rest are JSON on the connection, heartbeat, receiver and
 * media namespaces. The speaker keeps what it was told to play ([loaded]) and its volume; having no
 * sound, it reports an item finished PLAY_MS after it was loaded.
 *
 * In a test: val speaker = CastSpeaker.start(); CastTarget("Kitchen", "127.0.0.1", speaker.port); ...;
 * speaker.close().
 */
package standin

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import org.json.JSONArray
import org.json.JSONObject

class CastSpeaker private constructor(private val server: SSLServerSocket) : AutoCloseable {
    val port: Int get() = server.localPort
    /** The media URLs that LOAD asked for, in order. */
    val loaded = CopyOnWriteArrayList<String>()
    @Volatile var volume = 1.0
        private set
    @Volatile private var app: JSONObject? = null
    @Volatile private var loadedAt = 0L
    private var mediaSession = 0

    private class Msg(val source: String, val dest: String, val namespace: String, val text: String?, val binary: ByteArray?)

    private fun serve(s: Socket) = s.use {
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        while (true) {
            val m = try { decode(ByteArray(input.readInt()).also { input.readFully(it) }) } catch (e: EOFException) { return }
            fun reply(o: JSONObject) = synchronized(out) { send(out, Msg(m.dest, m.source, m.namespace, o.toString(), null)) }
            // Every binary message, which is how the device-auth challenge arrives, gets an empty
            // binary reply on the same namespace. A real Cast device answers that challenge with a
            // signed auth response that carries its certificate chain.
            if (m.binary != null) { synchronized(out) { send(out, Msg(m.dest, m.source, m.namespace, null, ByteArray(0))) }; continue }
            val req = JSONObject(m.text!!)
            val id = req.optLong("requestId")
            // Messages are handled whatever their destination id, so a LOAD works without a prior
            // LAUNCH or when sent to the platform receiver's id. A real device delivers media
            // messages only to the transport of the launched app.
            when (req.optString("type")) {
                "PING" -> reply(JSONObject().put("type", "PONG"))
                "GET_STATUS" -> reply(if (m.namespace.endsWith(".media")) media(id) else receiver(id))
                "LAUNCH" -> {
                    val session = "session-${System.nanoTime()}"
                    // Any appId is accepted and reported as the Default Media Receiver with a
                    // fresh session. A real device launches the app that was asked for and answers
                    // LAUNCH_ERROR for one it cannot run.
                    app = JSONObject().put("appId", req.getString("appId")).put("displayName", "Default Media Receiver")
                        .put("sessionId", session).put("transportId", "transport-$session").put("statusText", "Ready To Cast")
                        .put("namespaces", JSONArray().put(JSONObject().put("name", "urn:x-cast:com.google.cast.media")))
                    reply(receiver(id))
                }
                "STOP" -> { app = null; loadedAt = 0L; reply(receiver(id)) }
                "SET_VOLUME" -> { req.optJSONObject("volume")?.let { volume = it.optDouble("level", volume) }; reply(receiver(id)) }
                "LOAD" -> {
                    loaded += req.getJSONObject("media").getString("contentId")
                    loadedAt = System.currentTimeMillis(); mediaSession++
                    reply(media(id))
                }
                "CONNECT", "CLOSE", "PONG" -> {}
                else -> if (req.has("requestId")) reply(JSONObject().put("type", "INVALID_REQUEST").put("requestId", id)
                    .put("reason", "INVALID_COMMAND"))
            }
        }
    }

    /**
     * Mute is always reported as false, and a SET_VOLUME that carries only "muted" leaves the
     * level as it was. A real device applies the mute and reports it.
     */
    private fun receiver(id: Long) = JSONObject().put("type", "RECEIVER_STATUS").put("requestId", id).put("status",
        JSONObject().put("volume", JSONObject().put("level", volume).put("muted", false))
            .put("applications", JSONArray().apply { app?.let { put(it) } }))

    private fun media(id: Long): JSONObject {
        val status = JSONArray()
        if (loadedAt > 0) {
            val playing = System.currentTimeMillis() - loadedAt < PLAY_MS
            // currentTime stays 0 for the whole item, whereas a real receiver reports the playback
            // position as it advances.
            status.put(JSONObject().put("mediaSessionId", mediaSession).put("playbackRate", 1).put("currentTime", 0)
                .put("supportedMediaCommands", 15).put("playerState", if (playing) "PLAYING" else "IDLE")
                .apply { if (!playing) put("idleReason", "FINISHED") }
                .put("media", JSONObject().put("contentId", loaded.last()).put("streamType", "BUFFERED")))
        }
        return JSONObject().put("type", "MEDIA_STATUS").put("requestId", id).put("status", status)
    }

    override fun close() = server.close()

    companion object {
        const val PLAY_MS = 1000L

        fun start(): CastSpeaker {
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(keyManagers(), null, null)
            val server = ctx.serverSocketFactory.createServerSocket(0, 8, InetAddress.getLoopbackAddress()) as SSLServerSocket
            val speaker = CastSpeaker(server)
            Thread {
                while (!server.isClosed) {
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    Thread { runCatching { speaker.serve(s) } }.apply { isDaemon = true }.start()
                }
            }.apply { isDaemon = true; name = "cast-speaker" }.start()
            return speaker
        }

        /** A fresh EC key and a self-signed X.509 v1 certificate for it (the senders trust any). */
        private fun keyManagers(): Array<javax.net.ssl.KeyManager> {
            val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val ecdsaSha256 = der(0x30, hex("06082a8648ce3d040302"))
            val name = der(0x30, der(0x31, der(0x30, hex("0603550403"), der(0x0c, "cast-speaker".toByteArray()))))
            val validity = der(0x30, der(0x17, "200101000000Z".toByteArray()), der(0x17, "491231235959Z".toByteArray()))
            val tbs = der(0x30, der(0x02, byteArrayOf(1)), ecdsaSha256, name, validity, name, kp.public.encoded)
            val sig = Signature.getInstance("SHA256withECDSA").run { initSign(kp.private); update(tbs); sign() }
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(der(0x30, tbs, ecdsaSha256, der(0x03, byteArrayOf(0) + sig))))
            val pw = CharArray(0)
            val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("speaker", kp.private, pw, arrayOf(cert)) }
            return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }.keyManagers
        }

        private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { a, b -> a + b }
            val n = body.size
            val len = when {
                n < 128 -> byteArrayOf(n.toByte())
                n < 256 -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return byteArrayOf(tag.toByte()) + len + body
        }

        // CastMessage: 1 protocol_version, 2 source_id, 3 destination_id, 4 namespace, 5 payload_type
        // (0 STRING, 1 BINARY), 6 payload_utf8, 7 payload_binary.
        private fun send(out: OutputStream, m: Msg) {
            val b = ByteArrayOutputStream()
            fun varint(v: Int) { var x = v; while (x >= 0x80) { b.write(x and 0x7f or 0x80); x = x ushr 7 }; b.write(x) }
            fun bytes(field: Int, v: ByteArray) { varint(field shl 3 or 2); varint(v.size); b.write(v) }
            varint(1 shl 3); varint(0)
            bytes(2, m.source.toByteArray()); bytes(3, m.dest.toByteArray()); bytes(4, m.namespace.toByteArray())
            varint(5 shl 3); varint(if (m.binary != null) 1 else 0)
            if (m.binary != null) bytes(7, m.binary) else bytes(6, m.text!!.toByteArray())
            val frame = b.toByteArray()
            out.write(byteArrayOf((frame.size shr 24).toByte(), (frame.size shr 16).toByte(), (frame.size shr 8).toByte(), frame.size.toByte()) + frame)
            out.flush()
        }

        private fun decode(buf: ByteArray): Msg {
            var i = 0
            fun varint(): Long { var v = 0L; var shift = 0; while (true) { val c = buf[i++].toInt(); v = v or ((c and 0x7f).toLong() shl shift); if (c >= 0) return v; shift += 7 } }
            val f = HashMap<Int, ByteArray>()
            var binary = false
            while (i < buf.size) {
                val key = varint().toInt()
                if (key and 7 == 0) { val v = varint(); if (key ushr 3 == 5) binary = v == 1L; continue }
                val n = varint().toInt()
                f[key ushr 3] = buf.copyOfRange(i, i + n); i += n
            }
            fun str(k: Int) = f[k]?.toString(Charsets.UTF_8) ?: ""
            return if (binary) Msg(str(2), str(3), str(4), null, f[7] ?: ByteArray(0))
            else Msg(str(2), str(3), str(4), str(6), null)
        }
    }
}
