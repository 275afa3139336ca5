/*
 * Stands in for the phone app's cloud account service (cloud-project.example): email one-time-code
 * sign-in with access and refresh tokens (/auth/v1/otp, /auth/v1/verify, /auth/v1/token), and the
 * deen360_* calls under /rest/v1/rpc/ (profile, groups with invite codes and a board, prayer-log
 * merge, the settings backup blob, account deletion). Everything posted is kept in memory for as
 * long as the server runs. The code that /otp would mail is kept here: CloudRoutes.lastCode(email).
 * Errors carry "msg"/"message" as the app reads them; an unknown or expired access token answers
 * 401 "JWT expired". Google ID tokens cannot be checked here, so that grant answers 400.
 *
 * Shapes: me -> {"id","email","name","groups":[group]}; create_group / join_group -> group
 * {"id","name","code","owner"}; group_board -> {"group":group,"days":N,"members":[{"user","name",
 * "logs":[{"day","mask"}]}]}; my_logs -> [{"day","mask","qada"}]; get_data -> the last put_data blob
 * (or {}); the other calls answer 204.
 */
package standin

import java.security.SecureRandom
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val CLOUD = "cloud-project.example"

internal fun cloudRoutes() {
    StandInServer.route(CLOUD, "/auth/v1") { req -> synchronized(CloudRoutes) { CloudRoutes.auth(req) } }
    StandInServer.route(CLOUD, "/rest/v1/rpc") { req -> synchronized(CloudRoutes) { CloudRoutes.rpc(req) } }
}

object CloudRoutes {
    private const val TTL = 3600L
    private class User(val id: String, val email: String, var name: String = "") {
        val logs = sortedMapOf<LocalDate, IntArray>()   // day -> [mask, qada]
        var data: JSONObject = JSONObject()
    }
    private class Group(val id: String, val name: String, val code: String, val owner: String) {
        val members = linkedSetOf(owner)
    }

    private val random = SecureRandom()
    private val codes = mutableMapOf<String, String>()
    private val users = mutableMapOf<String, User>()           // by email
    private val access = mutableMapOf<String, Pair<String, Long>>()  // token -> (email, expires ms)
    private val refresh = mutableMapOf<String, String>()       // token -> email
    private val groups = mutableMapOf<String, Group>()

    /** The code that the last /otp request for this address would have mailed. */
    @Synchronized fun lastCode(email: String): String? = codes[email.trim().lowercase()]

    private fun body(req: Request) = if (req.body.isEmpty()) JSONObject() else JSONObject(String(req.body))
    private fun fail(status: Int, msg: String) = Reply.json(JSONObject().put("msg", msg).put("message", msg).toString(), status)
    private fun none() = Reply(204, ByteArray(0), "application/json")

    internal fun auth(req: Request): Reply {
        val b = body(req)
        return when (req.rest) {
            "/otp" -> {
                val email = b.optString("email").trim().lowercase()
                if (!email.contains('@')) return fail(400, "Unable to validate email address: invalid format")
                if (email !in users && !b.optBoolean("create_user", false)) return fail(400, "Signups not allowed for otp")
                codes[email] = "%06d".format(random.nextInt(1_000_000))
                Reply.json("{}")
            }
            "/verify" -> {
                val email = b.optString("email").trim().lowercase()
                val code = codes[email]
                if (code == null || code != b.optString("token").trim()) return fail(403, "Token has expired or is invalid")
                codes.remove(email)
                session(users.getOrPut(email) { User(UUID.randomUUID().toString(), email) })
            }
            "/token" -> when (req.query["grant_type"]) {
                "refresh_token" -> {
                    val email = refresh.remove(b.optString("refresh_token"))
                        ?: return Reply.json(JSONObject().put("error_description", "Invalid Refresh Token").toString(), 400)
                    session(users[email] ?: return fail(400, "User not found"))
                }
                "id_token" -> fail(400, "Sign-in with ${b.optString("provider")} is not available")
                else -> fail(400, "Unsupported grant type")
            }
            else -> fail(404, "Not found")
        }
    }

    private fun session(u: User): Reply {
        // Both tokens are random UUIDs kept in memory, not the signed JWTs the real service
        // issues. A client that decodes the access token for its expiry or user id gets nothing
        // usable from it.
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = u.email to System.currentTimeMillis() + TTL * 1000
        refresh[r] = u.email
        return Reply.json(JSONObject().put("access_token", a).put("token_type", "bearer").put("expires_in", TTL)
            .put("refresh_token", r).put("user", JSONObject().put("id", u.id).put("email", u.email)).toString())
    }

    private fun groupJson(g: Group) = JSONObject().put("id", g.id).put("name", g.name).put("code", g.code).put("owner", g.owner)

    private fun newCode(): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val c = (1..6).map { abc[random.nextInt(abc.length)] }.joinToString("")
            if (groups.values.none { it.code == c }) return c
        }
    }

    private fun member(u: User, b: JSONObject): Group? =
        groups[b.optString("p_group")]?.takeIf { u.id in it.members }

    internal fun rpc(req: Request): Reply {
        val bearer = req.headers.entries.firstOrNull { it.key.equals("Authorization", true) }
            ?.value?.firstOrNull()?.removePrefix("Bearer ")
        val (email, exp) = access[bearer] ?: return fail(401, "JWT expired")
        if (System.currentTimeMillis() >= exp) return fail(401, "JWT expired")
        val u = users[email] ?: return fail(401, "JWT expired")
        val b = body(req)
        return when (req.rest.removePrefix("/")) {
            "deen360_me" -> Reply.json(JSONObject().put("id", u.id).put("email", u.email).put("name", u.name)
                .put("groups", JSONArray(groups.values.filter { u.id in it.members }.map { groupJson(it) })).toString())
            "deen360_set_profile" -> { u.name = b.optString("p_name").trim(); none() }
            "deen360_create_group" -> {
                val name = b.optString("p_name").trim().ifBlank { return fail(400, "A group needs a name") }
                val g = Group(UUID.randomUUID().toString(), name, newCode(), u.id)
                groups[g.id] = g
                Reply.json(groupJson(g).toString())
            }
            "deen360_join_group" -> {
                val code = b.optString("p_code").trim().uppercase()
                val g = groups.values.firstOrNull { it.code == code } ?: return fail(404, "No group has that code")
                g.members += u.id
                Reply.json(groupJson(g).toString())
            }
            "deen360_leave_group" -> {
                val g = member(u, b) ?: return fail(404, "Not in that group")
                g.members -= u.id
                if (g.members.isEmpty()) groups.remove(g.id)
                none()
            }
            "deen360_remove_member" -> {
                val g = member(u, b) ?: return fail(404, "Not in that group")
                if (g.owner != u.id) return fail(403, "Only the group's owner can remove members")
                g.members -= b.optString("p_user")
                none()
            }
            "deen360_group_board" -> {
                val g = member(u, b) ?: return fail(404, "Not in that group")
                val days = b.optInt("p_days", 35)
                val from = LocalDate.now().minusDays(days.toLong() - 1)
                val members = JSONArray()
                for (m in g.members) {
                    val mu = users.values.firstOrNull { it.id == m } ?: continue
                    val logs = JSONArray()
                    mu.logs.tailMap(from).forEach { (d, v) -> if (v[0] != 0) logs.put(JSONObject().put("day", d.toString()).put("mask", v[0])) }
                    members.put(JSONObject().put("user", mu.id).put("name", mu.name.ifBlank { mu.email.substringBefore('@') }).put("logs", logs))
                }
                Reply.json(JSONObject().put("group", groupJson(g)).put("days", days).put("members", members).toString())
            }
            "deen360_delete_account" -> {
                users.remove(u.email)
                access.values.removeAll { it.first == u.email }
                refresh.values.removeAll { it == u.email }
                groups.values.forEach { it.members -= u.id }
                groups.values.removeAll { it.members.isEmpty() }
                none()
            }
            "deen360_sync_logs" -> {
                val logs = b.optJSONArray("p_logs") ?: JSONArray()
                for (i in 0 until logs.length()) {
                    val o = logs.getJSONObject(i)
                    val v = u.logs.getOrPut(LocalDate.parse(o.getString("day"))) { IntArray(2) }
                    v[0] = (v[0] or o.optInt("mask")) and o.optInt("clear").inv()
                    v[1] = (v[1] or o.optInt("qada")) and o.optInt("clear_qada").inv()
                }
                none()
            }
            "deen360_my_logs" -> {
                val from = LocalDate.now().minusDays(b.optInt("p_days", 400).toLong() - 1)
                val out = JSONArray()
                u.logs.tailMap(from).forEach { (d, v) ->
                    if (v[0] != 0 || v[1] != 0) out.put(JSONObject().put("day", d.toString()).put("mask", v[0]).put("qada", v[1]))
                }
                Reply.json(out.toString())
            }
            "deen360_put_data" -> { u.data = b.optJSONObject("p_data") ?: JSONObject(); none() }
            "deen360_get_data" -> Reply.json(u.data.toString())
            else -> fail(404, "Could not find the function ${req.rest.removePrefix("/")}")
        }
    }
}
