/*
 * Stands in for the prayer-guide host (guide-host.example): GET /azan/prayer-guide.json answers the
 * guide document (madhabs with each prayer's units, terms, steps, differences, disclaimer) that
 * GuideData and GuideScreen read, from the app's bundled copy (src/main/assets/prayer-guide.json).
 */
package standin

internal fun prayerGuideRoutes() {
    StandInServer.route("guide-host.example", "/azan/prayer-guide.json") { req -> assetReply(req, "prayer-guide.json") }
}
