/*
 * Stands in for the site-data host's Hajj guide (https://data.example/azan/hajj.json): answers GET
 * with the app's bundled copy of that file (src/main/assets/hajj.json), read from the project folder.
 * assetReply and assetFile serve the other hosts' bundled files the same way.
 */
package standin

import java.io.File

internal fun hajjRoutes() {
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
