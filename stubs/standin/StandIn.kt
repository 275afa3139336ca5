/*
 * Stands in for the network between the apps and their outside hosts. Once installed, a URL for
 * http(s)://HOST/PATH?QUERY, where HOST has routes in StandInServer or ends in ".example", is opened
 * as <standin.base>/HOST/PATH?QUERY, with standin.base the system property naming the stand-in
 * server. The app keeps its own URLs; any other URL opens as usual.
 *
 * In a test or a start command: StandIn.start() (starts the server unless standin.base is already
 * set, installs the redirect, returns the base).
 */
package standin

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object StandIn {
    const val PROPERTY = "standin.base"
    // URL.setURLStreamHandlerFactory may be called once per JVM, and each Robolectric sandbox has
    // its own copy of this class, so the mark that it is done is a system property.
    private const val INSTALLED = "standin.installed"

    @Synchronized
    fun start(): String {
        val base = System.getProperty(PROPERTY) ?: StandInServer.start().also { System.setProperty(PROPERTY, it) }
        if (System.getProperty(INSTALLED) == null) {
            // Made before the factory is set, these keep the JDK's own handlers; a URL made with one
            // of them as context and the same protocol uses that handler.
            val http = URL("http://127.0.0.1/")
            val https = URL("https://127.0.0.1/")
            try {
                URL.setURLStreamHandlerFactory { protocol ->
                    when (protocol) {
                        "http" -> Redirect(http, http)
                        "https" -> Redirect(https, http)
                        else -> null
                    }
                }
            } catch (e: Error) {
                System.err.println("standin: another URLStreamHandlerFactory is installed; requests are not redirected")
            }
            System.setProperty(INSTALLED, "true")
        }
        return base
    }

    private class Redirect(private val own: URL, private val http: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = open(u, null)
        override fun openConnection(u: URL, p: Proxy): URLConnection = open(u, p)

        private fun open(u: URL, p: Proxy?): URLConnection {
            val base = System.getProperty(PROPERTY)
            val host = u.host.lowercase()
            val target = if (base != null && (host.endsWith(".example") || host in StandInServer.hosts))
                URL(http, "$base/$host${u.file}") else URL(own, u.toExternalForm())
            return if (p == null) target.openConnection() else target.openConnection(p)
        }
    }
}
