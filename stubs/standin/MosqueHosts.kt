/*
 * Stands in for the mosque search services: the app's backend (mosque-api.example,
 * GET /api/deen360/mosques?lat=&lng=&radius=&purpose=) and the OpenStreetMap Overpass mirrors
 * (GET /api/interpreter?data=<query with (around:METRES,LAT,LON)>). Both filter a small list of
 * mosques by their real great-circle distance from the position asked for. The backend refuses
 * geofence searches (purpose=fences) with 402, as the app expects of a members-only answer; the app
 * sends no member token.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

private class MosquePlace(val name: String, val lat: Double, val lon: Double, val street: String, val city: String, val phone: String?)

private val MOSQUES = listOf(
    MosquePlace("London Central Mosque", 51.5287, -0.1677, "146 Park Road", "London", "+44 20 7724 3363"),
    MosquePlace("East London Mosque", 51.5175, -0.0653, "82-92 Whitechapel Road", "London", null),
    MosquePlace("Brick Lane Mosque", 51.5206, -0.0717, "59 Brick Lane", "London", null),
    MosquePlace("Leeds Grand Mosque", 53.8121, -1.5659, "9 Woodsley Road", "Leeds", null),
    MosquePlace("Birmingham Central Mosque", 52.4693, -1.8929, "180 Belgrave Middleway", "Birmingham", null),
    MosquePlace("Masjid al-Haram", 21.4225, 39.8262, "Ajyad", "Makkah", null),
    MosquePlace("Al-Masjid an-Nabawi", 24.4672, 39.6112, "Al Haram", "Madinah", null),
    MosquePlace("Quba Mosque", 24.4393, 39.6172, "Quba Road", "Madinah", null),
)

private fun near(lat: Double, lon: Double, radiusKm: Double) = MOSQUES.filter { km(lat, lon, it.lat, it.lon) <= radiusKm }

internal fun mosqueRoutes() {
    StandInServer.route("mosque-api.example", "/api/deen360/mosques") { req ->
        val lat = req.query["lat"]?.toDoubleOrNull()
        val lon = req.query["lng"]?.toDoubleOrNull()
        val radius = req.query["radius"]?.toDoubleOrNull()
        if (lat == null || lon == null || radius == null) return@route Reply.json("""{"error":"lat, lng and radius are required"}""", 400)
        if (req.query["purpose"] == "fences")
            return@route Reply.json("""{"error":"members only"}""", 402)
        val arr = JSONArray()
        near(lat, lon, radius).forEach { m ->
            arr.put(JSONObject().put("name", m.name).put("lat", m.lat).put("lng", m.lon)
                .put("address", "${m.street}, ${m.city}").putOpt("phone", m.phone))
        }
        Reply.json(JSONObject().put("source", "osm").put("mosques", arr).toString())
    }
    val around = Regex("""\(around:([\d.]+),(-?[\d.]+),(-?[\d.]+)\)""")
    for (host in listOf("overpass-api.de", "overpass.private.coffee", "maps.mail.ru", "overpass.kumi.systems")) {
        StandInServer.route(host, if (host == "maps.mail.ru") "/osm/tools/overpass/api/interpreter" else "/api/interpreter") { req ->
            val m = around.find(req.query["data"].orEmpty()) ?: return@route Reply.json("""{"remark":"no area in query","elements":[]}""", 400)
            val (r, lat, lon) = m.destructured
            val elements = JSONArray()
            near(lat.toDouble(), lon.toDouble(), r.toDouble() / 1000).forEachIndexed { i, p ->
                val tags = JSONObject().put("amenity", "place_of_worship").put("religion", "muslim").put("name", p.name)
                    .put("addr:street", p.street).put("addr:city", p.city)
                p.phone?.let { tags.put("phone", it) }
                // Element ids are 1-based positions in the filtered list, unlike Overpass, which
                // gives each node its OpenStreetMap id.
                elements.put(JSONObject().put("type", "node").put("id", i + 1).put("lat", p.lat).put("lon", p.lon).put("tags", tags))
            }
            Reply.json(JSONObject().put("version", 0.6).put("elements", elements).toString())
        }
    }
}
