/*
 * Stand-in for the fitness site, which cannot be had here: its login pages and the api.php actions
 * that the app calls, on a free localhost port, in the same JVM (the JDK's HTTP server). Sign-in is
 * a plain stand-in: the first login of an email creates the account, and a session cookie
 * (PHPSESSID) marks it. The rest does the real work: watch tokens that it issues, checks, expires
 * and rotates; days' totals that it stores per user and date; places from stubs/places.csv that it
 * classifies by distance; food checks with ids that answers must name.
 */
package fit.thycc.watch.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

class SiteStandIn(
    placesFile: File = File("stubs/places.csv"),
    private val accessTtlSeconds: Long = ACCESS_TTL_SECONDS,
) : AutoCloseable {
    data class Place(val name: String, val lat: Double, val lon: Double, val radiusM: Double, val category: String, val food: Boolean)
    data class Day(val steps: Int, val activeMinutes: Double, val avgHeartRate: Double?, val device: String)
    data class Check(val id: Int, val email: String, val installId: String, val date: String, val label: String, var answer: String? = null)
    private class Tokens(val email: String, val installId: String, val access: String, val refresh: String, val accessExpiresAt: Long)
    private class HttpError(val code: Int, message: String) : Exception(message)

    private val places = placesFile.readLines().drop(1).filter { it.isNotBlank() }.map { line ->
        val f = line.split(',').map { it.trim() }
        Place(f[0], f[1].toDouble(), f[2].toDouble(), f[3].toDouble(), f[4], f[5].toBoolean())
    }
    private val passwords = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, Tokens>() // by "email|install"
    private val days = ConcurrentHashMap<String, Day>() // by "email|date"
    private val checks = ConcurrentHashMap<Int, Check>()
    private val nextCheckId = AtomicInteger(1)
    private val calls = ConcurrentHashMap<String, Int>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> respond(ex) { route(ex) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The stored totals of [email] on [date] (yyyy-mm-dd), or null. */
    fun day(email: String, date: String): Day? = days["$email|$date"]

    /** The check with [id], or null. */
    fun check(id: Int): Check? = checks[id]

    /** How often api.php was asked for [action]. */
    fun calls(action: String): Int = calls[action] ?: 0

    private fun route(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.path
        return when {
            path == "/" || path == "/login.php" ->
                if (ex.requestMethod == "POST") login(ex) else 200 to LOGIN_PAGE
            path == "/app.php" -> {
                val email = sessionEmail(ex)
                if (email == null) redirect(ex, "/login.php") else 200 to page("Signed in as $email")
            }
            path == "/api.php" -> try {
                200 to api(ex, query(ex.requestURI.rawQuery)["action"].orEmpty()).toString()
            } catch (e: HttpError) {
                e.code to JSONObject().put("ok", false).put("error", e.message).toString()
            }
            else -> 404 to page("Not found")
        }
    }

    private fun login(ex: HttpExchange): Pair<Int, String> {
        val form = query(ex.requestBody.readBytes().decodeToString())
        val email = form["email"].orEmpty().trim().lowercase()
        val password = form["password"].orEmpty()
        if (email.isBlank() || password.isEmpty() || passwords.getOrPut(email) { password } != password) {
            return 401 to LOGIN_PAGE
        }
        val session = token("sess")
        sessions[session] = email
        ex.responseHeaders.add("Set-Cookie", "PHPSESSID=$session; Path=/; HttpOnly")
        return redirect(ex, "/app.php")
    }

    private fun api(ex: HttpExchange, action: String): JSONObject {
        calls.merge(action, 1, Int::plus)
        ex.responseHeaders.set("Content-Type", "application/json")
        if (action == "watch_session") {
            val email = sessionEmail(ex)
            val data = JSONObject().put("authenticated", email != null)
            if (email != null) data.put("user", JSONObject().put("email", email).put("display_name", email.substringBefore('@')))
            return ok(data)
        }
        if (ex.requestMethod != "POST") throw HttpError(405, "POST required")
        val body = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }
            .getOrElse { throw HttpError(400, "Invalid JSON body") }
        val installId = body.optString("install_id").ifBlank { throw HttpError(400, "install_id required") }
        return when (action) {
            "ensure_watch_key" -> {
                val email = sessionEmail(ex) ?: throw HttpError(401, "Not signed in")
                ok(issue(email, installId, rotated = tokens.containsKey("$email|$installId")))
            }
            "watch_refresh" -> {
                val refresh = body.optString("refresh_token")
                val current = tokens.values.firstOrNull { it.refresh == refresh && it.installId == installId }
                if (refresh.isBlank() || bearer(ex) != refresh || current == null) {
                    throw HttpError(401, "Invalid refresh token")
                }
                ok(issue(current.email, installId, rotated = true))
            }
            "watch_sync" -> watchSync(authorize(ex), body)
            "location_classify" -> {
                authorize(ex)
                classify(body.getDouble("latitude"), body.getDouble("longitude"))
            }
            "location_check" -> locationCheck(authorize(ex), installId, body)
            "location_check_answer" -> {
                val email = authorize(ex)
                val check = checks[body.optInt("id")]
                if (check == null || check.email != email || check.installId != installId) {
                    throw HttpError(404, "No such check")
                }
                check.answer = body.optString("answer").ifBlank { throw HttpError(400, "answer required") }
                ok(JSONObject().put("id", check.id).put("answer", check.answer))
            }
            else -> throw HttpError(400, "Unknown action")
        }
    }

    private fun issue(email: String, installId: String, rotated: Boolean): JSONObject {
        val t = Tokens(email, installId, token("twa"), token("twr"), now() + accessTtlSeconds)
        tokens["$email|$installId"] = t
        return JSONObject()
            .put("access_token", t.access)
            .put("refresh_token", t.refresh)
            .put("access_expires_at", t.accessExpiresAt)
            .put("expires_in", accessTtlSeconds)
            .put("access_prefix", t.access.take(10))
            .put("user", JSONObject().put("email", email))
            .put("rotated", rotated)
    }

    private fun watchSync(email: String, body: JSONObject): JSONObject {
        val date = body.optString("entry_date").ifBlank { throw HttpError(400, "entry_date required") }
        val day = Day(
            steps = body.optInt("steps").coerceAtLeast(0),
            activeMinutes = body.optDouble("active_minutes", 0.0),
            avgHeartRate = if (body.has("avg_heart_rate")) body.getDouble("avg_heart_rate") else null,
            device = body.optString("device_name"),
        )
        days["$email|$date"] = day
        val watch = JSONObject()
            .put("entry_date", date)
            .put("steps", day.steps)
            .put("active_minutes", day.activeMinutes)
            .put("calories_burned", Math.round(day.steps * KCAL_PER_STEP))
        day.avgHeartRate?.let { watch.put("avg_heart_rate", it) }
        return ok(JSONObject().put("watch", watch))
    }

    private fun classify(lat: Double, lon: Double): JSONObject {
        val place = places.map { it to meters(lat, lon, it.lat, it.lon) }
            .filter { (p, d) -> d <= p.radiusM }
            .minByOrNull { it.second }?.first
        return ok(
            JSONObject()
                .put("category", place?.category ?: "other")
                .put("label", place?.name ?: "")
                .put("food_place", place?.food ?: false),
        )
    }

    private fun locationCheck(email: String, installId: String, body: JSONObject): JSONObject {
        val date = body.optString("entry_date").ifBlank { throw HttpError(400, "entry_date required") }
        val label = body.optString("place_label")
        val food = places.any { it.name == label && it.food }
        val answered = checks.values.any {
            it.installId == installId && it.date == date && it.label == label && it.answer != null
        }
        val check = Check(nextCheckId.getAndIncrement(), email, installId, date, label)
        checks[check.id] = check
        val ask = food && !answered
        return ok(
            JSONObject()
                .put("id", check.id)
                .put("ask", ask)
                .put("prompt", if (ask) "You just reached $label. Should you be buying food here?" else ""),
        )
    }

    /** The email behind a valid, unexpired access token. */
    private fun authorize(ex: HttpExchange): String {
        val token = bearer(ex) ?: throw HttpError(401, "Missing access token")
        val t = tokens.values.firstOrNull { it.access == token } ?: throw HttpError(401, "Invalid access token")
        if (now() >= t.accessExpiresAt) throw HttpError(401, "Access token expired")
        return t.email
    }

    private fun sessionEmail(ex: HttpExchange): String? =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("PHPSESSID=") }?.substringAfter('=')?.let { sessions[it] }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.ifBlank { null }

    private fun respond(ex: HttpExchange, handler: () -> Pair<Int, String>) {
        val (code, text) = try {
            handler()
        } catch (e: Exception) {
            500 to JSONObject().put("ok", false).put("error", e.toString()).toString()
        }
        if (!ex.responseHeaders.containsKey("Content-Type")) ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun redirect(ex: HttpExchange, to: String): Pair<Int, String> {
        ex.responseHeaders.set("Location", to)
        return 302 to ""
    }

    private fun ok(data: JSONObject) = JSONObject().put("ok", true).put("data", data)

    private fun token(prefix: String) = prefix + "_" + ByteArray(18).also { random.nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    companion object {
        const val ACCESS_TTL_SECONDS = 3600L
        /** Walking burn, kcal per step. */
        const val KCAL_PER_STEP = 0.04

        private val LOGIN_PAGE = page(
            """<form method="post" action="/login.php"><input name="email" type="email">""" +
                """<input name="password" type="password"><button>Sign in</button></form>""",
        )

        private fun page(body: String) = "<!doctype html><html><body>$body</body></html>"

        private fun now() = System.currentTimeMillis() / 1000

        private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&')
            .filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        private fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            return 2 * r * atan2(sqrt(a), sqrt(1 - a))
        }
    }
}
