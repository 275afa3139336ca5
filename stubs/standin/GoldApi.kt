/*
 * Stands in for the metal price API (api.gold-api.com): GET /price/<symbol> answers {"price"} in
 * USD per troy ounce from a fixed table; an unknown symbol answers 404.
 */
package standin

import org.json.JSONObject

/** Symbol to USD per troy ounce. */
private val PRICES = mapOf("XAU" to 2650.40, "XAG" to 30.85)

internal fun goldApiRoutes() {
    StandInServer.route("api.gold-api.com", "/price") { req ->
        val symbol = req.rest.removePrefix("/").uppercase()
        val price = PRICES[symbol] ?: return@route Reply.json("""{"error":"Symbol not found"}""", 404)
        Reply.json(JSONObject().put("price", price).toString())
    }
}
