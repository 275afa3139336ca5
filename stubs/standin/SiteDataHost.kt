/*
 * Stands in for the site-data host (data.example): GET /azan/dua.json and /azan/hajj.json answer the
 * app's bundled copies (src/main/assets/dua.json, hajj.json), which SiteData loads for the Dua page
 * and the Hajj guide. assetReply and assetFile serve the other hosts' bundled files the same way.
 */
package standin

import java.io.File

internal fun siteDataRoutes() {
    StandInServer.route("data.example", "/azan/dua.json") { req -> assetReply(req, "dua.json") }
    StandInServer.route("data.example", "/azan/hajj.json") { req -> assetReply(req, "hajj.json") }
}

/** GET answers the bundled asset [name]; 404 when the project folder lacks it. */
internal fun assetReply(req: Request, name: String): Reply {
    val f = assetFile(name)
    return when {
        req.method != "GET" -> Reply.text("Method not allowed", 405)
        !f.isFile -> Reply.json("""{"error":"Not found"}""", 404)
        else -> Reply.json(f.readText())
    }
}

/** The app's bundled asset [name] (src/main/assets), read from the project folder. */
internal fun assetFile(name: String) = File(System.getProperty("user.dir"), "src/main/assets/$name")
