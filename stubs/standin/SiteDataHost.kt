/*
 * Stands in for the site-data host (data.example): GET /azan/dua.json answers the app's bundled copy
 * (src/main/assets/dua.json), which SiteData loads for the Dua page. hajj.json is in HajjData.kt.
 */
package standin

internal fun siteDataRoutes() {
    StandInServer.route("data.example", "/azan/dua.json") { req -> assetReply(req, "dua.json") }
}
