/*
 * Stands in for the metal price API (api.gold-api.com): GET /price/<symbol> answers
 * {"name","price","symbol","updatedAt"} with the price in USD per troy ounce
 * from a fixed table, stamped with the start of today (UTC); an unknown symbol answers 404.
 */
package standin

import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject

/** Symbol to (name, USD per troy ounce). */
private val PRICES = mapOf(
    "XAU" to ("Gold" to 2650.40),
    "XAG" to ("Silver" to 30.85),
)

internal fun goldApiRoutes() {
    StandInServer.route("api.gold-api.com", "/price") { req ->
        val symbol = req.rest.removePrefix("/").uppercase()
        val (name, price) = PRICES[symbol] ?: return@route Reply.json("""{"error":"Symbol not found"}""", 404)
        val day = LocalDate.now(ZoneOffset.UTC)
        Reply.json(JSONObject().put("name", name).put("price", price).put("symbol", symbol)
            .put("updatedAt", "${day}T00:00:00Z").toString())
    }
}
