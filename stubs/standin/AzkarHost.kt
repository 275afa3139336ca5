/*
 * Stands in for the azkar catalogue host (smartazan.example): GET /azan/azkar.json answers the
 * categories of azkar (id, title, arabic, items with id, arabic, translit, translation, count,
 * source) that AzkarData loads and the Azkar page counts through, from the app's bundled copy
 * (src/main/assets/azkar.json).
 */
package standin

internal fun azkarRoutes() {
    StandInServer.route("smartazan.example", "/azan/azkar.json") { req -> assetReply(req, "azkar.json") }
}
