/*
 * Finds Cast speakers for the app, either by browsing the network or by probing one address the
 * user typed. In scan, discovery callbacks push found services into a queue, and startNextResolve
 * takes them off one at a time; each resolve callback then starts the next. The 250 ms loop also
 * calls startNextResolve, so the chain restarts if it ever stops with work still queued. Results
 * are keyed by friendly name, so one speaker seen several times gives one entry. byIp works apart
 * from this state: it parses host and port, then tries an HTTP lookup for the name.
 */
package com.draverio.smartazan

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Discovers Google Cast speakers on the LAN via mDNS (_googlecast._tcp), or via a
 * manually-entered IP. Holds a MulticastLock while browsing and resolves found
 * services one at a time through a serialized queue.
 */
object CastDiscovery {

    /** Browse for [timeoutMs] and return the de-duplicated list of Cast devices. */
    suspend fun scan(ctx: Context, timeoutMs: Long = 8000): List<CastTarget> = withContext(Dispatchers.Main) {
        val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
        val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Held for the scan's duration only; released in finally.
        val wifiLock = wifi.createMulticastLock("smartazan-scan")
            .apply { setReferenceCounted(false); acquire() }

        val found = ConcurrentHashMap<String, CastTarget>()
        val pendingResolve = LinkedBlockingQueue<NsdServiceInfo>()
        val resolving = AtomicBoolean(false)

        fun startNextResolve() {
            // Only the caller that flips the flag from false to true issues resolveService, so at
            // most one resolve is in flight; the others return, and the finishing callback picks
            // up their items.
            if (!resolving.compareAndSet(false, true)) return
            val svc = pendingResolve.poll()
            // An empty queue clears the flag so that a later onServiceFound or loop tick can start
            // the chain again.
            if (svc == null) { resolving.set(false); return }
            nsd.resolveService(svc, object : NsdManager.ResolveListener {
                override fun onResolveFailed(si: NsdServiceInfo, code: Int) {
                    resolving.set(false); startNextResolve()
                }
                override fun onServiceResolved(si: NsdServiceInfo) {
                    // Two services with the same fn overwrite each other in found, so the last one
                    // resolved wins.
                    val fn = si.attributes["fn"]?.let { String(it) } ?: si.serviceName
                    val ip = si.host?.hostAddress
                    // IPv6 host strings contain ':' and are dropped, so only IPv4 targets are
                    // kept.
                    if (ip != null && !ip.contains(":")) found[fn] = CastTarget(fn, ip, si.port)
                    resolving.set(false); startNextResolve()
                }
            })
        }

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, error: Int) {}
            override fun onStopDiscoveryFailed(type: String, error: Int) {}
            override fun onServiceLost(si: NsdServiceInfo) {}
            override fun onServiceFound(si: NsdServiceInfo) { pendingResolve.put(si); startNextResolve() }
        }
        nsd.discoverServices("_googlecast._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
        try {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) { delay(250); startNextResolve() }
        } finally { try { nsd.stopServiceDiscovery(listener) } catch (e: Exception) {} ; wifiLock.release() }
        // Sorting on the lowercased name puts "kitchen" before "Living Room".
        found.values.sortedBy { it.name.lowercase() }
    }

    /**
     * Build a target from a user-supplied IP (or IP:port, default port 8009), taking
     * the friendly name from the speaker's eureka_info on port 8008 when reachable.
     */
    suspend fun byIp(ip: String): CastTarget = withContext(Dispatchers.IO) {
        val s = ip.trim()
        // Exactly one colon means host:port, so "x:8010" gives host "x" and port 8010. With no
        // colon, or with several, the whole string is the host and port 8009 is used, as it is
        // for a non-numeric port.
        val (host, port) = if (s.count { it == ':' } == 1)
            s.substringBefore(':') to (s.substringAfter(':').toIntOrNull() ?: 8009) else s to 8009
        var name = "Google speaker @ $host"
        try {
            val c = (URL("http://$host:8008/setup/eureka_info?params=name").openConnection() as HttpURLConnection)
                .apply { connectTimeout = 4000; readTimeout = 4000 }
            // optString returns an empty string when "name" is absent, so the blank check keeps
            // the fallback label.
            val fn = JSONObject(c.inputStream.bufferedReader().use { it.readText() }).optString("name")
            if (fn.isNotBlank()) name = fn
        } catch (e: Exception) { /* keep the IP-based label */ }
        CastTarget(name, host, port)
    }
}
