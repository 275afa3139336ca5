/*
 * Stands in for Google Cast speakers' setup endpoint, http://HOST:8008/setup/eureka_info, which
 * answers the speaker's friendly name as {"name": ...} (the only field the app asks for, with
 * params=name). The speakers are the ones listed in the system property standin.speakers, as
 * "host=Name" pairs separated by commas (e.g. "kitchen.example=Kitchen speaker"); each listed
 * host is then sent to this machine by StandIn.
 */
package standin

import org.json.JSONObject

const val SPEAKERS_PROPERTY = "standin.speakers"

internal fun speakerRoutes() {
    System.getProperty(SPEAKERS_PROPERTY).orEmpty().split(',').filter { '=' in it }.forEach { entry ->
        val host = entry.substringBefore('=').trim()
        val name = entry.substringAfter('=').trim()
        StandInServer.route(host, "/setup/eureka_info") { req ->
            val o = JSONObject()
            // Only the fields asked for in params (all of them when there is none).
            val asked = req.query["params"]?.split(',')
            if (asked == null || "name" in asked) o.put("name", name)
            Reply.json(o.toString())
        }
    }
}
