/*
 * Stands in for the site-data host's Hajj guide (https://data.example/azan/hajj.json): answers GET
 * with the app's bundled copy of that file (src/main/assets/hajj.json), read from the project folder.
 */
package standin

import java.io.File

internal fun hajjRoutes() {
    StandInServer.route("data.example", "/azan/hajj.json") { req ->
        val f = File(System.getProperty("user.dir"), "src/main/assets/hajj.json")
        when {
            req.method != "GET" -> Reply.text("Method not allowed", 405)
            !f.isFile -> Reply.json("""{"error":"Not found"}""", 404)
            else -> Reply.json(f.readText())
        }
    }
}
