/*
 * Stands in for the outside web servers that the apps call (api.aladhan.com, the *.example hosts, ...).
 * One com.sun.net.httpserver.HttpServer on 127.0.0.1, on a free port, answers for all of them.
 * StandIn (StandIn.kt) sends the app's own URLs here: a request for https://HOST/PATH?QUERY arrives
 * as /HOST/PATH?QUERY and goes to the route registered for HOST with the longest path prefix that
 * matches whole segments ("/v1/timings" takes "/v1/timings/01-02-2025", not "/v1/timingsByAddress").
 *
 * Adding a route group for another host: write one file in stubs/standin/, package standin, e.g.
 *
 *     internal fun weatherRoutes() {
 *         StandInServer.route("api.open-meteo.com", "/v1/forecast") { req ->
 *             Reply.json(...)   // req.rest, req.query["latitude"], req.method, req.body, req.headers
 *         }
 *     }
 *
 * and add ::weatherRoutes to GROUPS below (one line). A route with no match answers 404; a handler
 * that throws answers 500 with the message.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/** Every route group; each registers its routes once, when the server first starts or is asked for hosts. */
private val GROUPS: List<() -> Unit> = listOf(
    ::aladhanRoutes,
    ::cloudRoutes,
    ::azanAudioRoutes,
    ::speakerRoutes,
    ::prayerGuideRoutes,
    ::azkarRoutes,
    ::siteDataRoutes,
    ::hisnAudioRoutes,
    ::goldApiRoutes,
    ::quranRoutes,
    ::weatherRoutes,
    ::mosqueRoutes,
)

/** rest: the original path after the route's prefix. */
class Request(
    val rest: String,
    val query: Map<String, String>,
    val method: String,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
)

class Reply(val status: Int, val body: ByteArray, val type: String) {
    companion object {
        fun json(text: String, status: Int = 200) = Reply(status, text.toByteArray(), "application/json; charset=utf-8")
        fun text(text: String, status: Int = 200) = Reply(status, text.toByteArray(), "text/plain; charset=utf-8")
        fun bytes(data: ByteArray, type: String) = Reply(200, data, type)
    }
}

object StandInServer {
    private class Route(val host: String, val prefix: String, val handler: (Request) -> Reply)

    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var loaded = false

    private fun load() {
        if (!loaded) { loaded = true; GROUPS.forEach { it() } }
    }

    @Synchronized
    fun route(host: String, prefix: String, handler: (Request) -> Reply) {
        routes.add(Route(host.lowercase(), prefix.trimEnd('/'), handler))
    }

    /** The hosts that have routes; StandIn redirects these. */
    val hosts: Set<String> @Synchronized get() { load(); return routes.map { it.host }.toSet() }

    /** Starts the server if it is not running and returns its base URL, e.g. http://127.0.0.1:40123. */
    @Synchronized
    fun start(): String {
        load()
        val s = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { s ->
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
            s.createContext("/") { ex ->
                val reply = try {
                    val host = ex.requestURI.rawPath.removePrefix("/").substringBefore('/').lowercase()
                    val path = "/" + ex.requestURI.rawPath.removePrefix("/").substringAfter('/', "")
                    val route = synchronized(this) { routes.toList() }
                        .filter { it.host == host && (path == it.prefix || path.startsWith(it.prefix + "/")) }
                        .maxByOrNull { it.prefix.length }
                    if (route == null) Reply.json("""{"code":404,"status":"NOT_FOUND","data":"No route for $host$path"}""", 404)
                    else route.handler(Request(decode(path.removePrefix(route.prefix)),
                        query(ex.requestURI.rawQuery), ex.requestMethod, ex.requestHeaders.toMap(), ex.requestBody.readBytes()))
                } catch (e: Exception) {
                    Reply.text("${e::class.java.simpleName}: ${e.message}", 500)
                }
                ex.responseHeaders.add("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                ex.responseBody.use { it.write(reply.body) }
            }
            s.start()
            server = s
        }
        return "http://127.0.0.1:${s.address.port}"
    }

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
}
