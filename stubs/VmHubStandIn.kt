/*
 * Serves every /v1 request under one lock. /register issues a bearer token that every other route
 * requires. Observations posted for each server_id are kept and later filtered into history
 * samples and collector status. A collector becomes linked only after the single-use pairing code
 * is accepted.
 */
package stubs

// Stands in for the VMHub metrics cloud API (/v1) on 127.0.0.1: devices, observations, history
// and collector pairing are kept in memory and answered from what the app has sent.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VmHubStandIn(val pairCode: String = randomText(20), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = mutableSetOf<String>()
    private val kept = mutableMapOf<String, MutableList<JSONObject>>()
    private val linked = mutableSetOf<String>()
    private var codeUsed = false
    var registrations = 0
        private set

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start(): VmHubStandIn = apply { server.start() }

    @Synchronized fun observations(serverId: String): List<JSONObject> = kept[serverId].orEmpty().toList()

    @Synchronized fun forgetTokens() = tokens.clear()

    private fun handle(exchange: HttpExchange) {
        // The client encodes ids with URLEncoder, so '+' in the path stands for a space.
        val path = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/v1"), "UTF-8")
        val post = exchange.requestMethod == "POST"
        val body = if (post) exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject) else null
        if (post && path == "/register") {
            registrations++
            val token = randomText(40).also { tokens += it }
            return exchange.answer(201, JSONObject().put("token", token).put("device_id", UUID.randomUUID().toString()))
        }
        if (exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) {
            return exchange.answer(401, JSONObject().put("error", "unauthorized"))
        }
        val ok = JSONObject().put("ok", true)
        when {
            post && path == "/observations" -> {
                kept.getOrPut(body!!.getString("server_id")) { mutableListOf() } += body
                exchange.answer(200, ok)
            }
            !post && path.startsWith("/history/") -> {
                val hours = exchange.requestURI.query?.substringAfter("hours=", "")?.substringBefore('&')?.toLongOrNull() ?: 24
                val since = System.currentTimeMillis() - hours * 3_600_000L
                val samples = sorted(path.removePrefix("/history/")).filter { it.optLong("recorded_at") >= since }.map {
                    JSONObject().put("recorded_at", it.optLong("recorded_at")).put("online", if (it.optBoolean("online")) 1 else 0)
                        .put("players_online", it.opt("players_online")).put("rust", it.optJSONObject("details")?.optJSONObject("rust"))
                }
                exchange.answer(200, JSONObject().put("samples", JSONArray(samples)))
            }
            !post && path.startsWith("/collector/") -> {
                val id = path.removePrefix("/collector/")
                val list = sorted(id)
                // One event per change between online and offline, newest first.
                val events = list.zipWithNext().filter { (a, b) -> a.optBoolean("online") != b.optBoolean("online") }.reversed().map { (_, b) ->
                    JSONObject().put("recorded_at", b.optLong("recorded_at"))
                        .put("title", if (b.optBoolean("online")) "RCON снова отвечает" else "RCON не отвечает")
                }
                exchange.answer(200, JSONObject()
                    .put("linked", id in linked).put("running", id in linked && list.isNotEmpty())
                    .put("online", list.lastOrNull()?.optBoolean("online") ?: false)
                    .put("last_success", list.lastOrNull { it.optBoolean("online") }?.optLong("recorded_at") ?: 0L)
                    .put("name", "vmhub-collector").put("interval_seconds", 60).put("events", JSONArray(events)))
            }
            // The pairing code works once.
            post && path == "/collector/pair" -> {
                if (codeUsed || body!!.optString("code") != pairCode) return exchange.answer(403, JSONObject().put("error", "invalid code"))
                codeUsed = true; linked += body.getString("server_id")
                exchange.answer(200, ok)
            }
            post && path == "/collector/unlink" -> { linked -= body!!.optString("server_id"); exchange.answer(200, ok) }
            else -> exchange.answer(404, JSONObject().put("error", "not found"))
        }
    }

    private fun sorted(serverId: String) = kept[serverId].orEmpty().sortedBy { it.optLong("recorded_at") }

    private fun HttpExchange.answer(code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

private fun randomText(length: Int): String {
    val random = SecureRandom()
    val letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    return String(CharArray(length) { letters[random.nextInt(letters.length)] })
}

// Manual run: [port, default 8089] [pairing code, random by default]
fun main(args: Array<String>) {
    val hub = VmHubStandIn(args.getOrNull(1) ?: randomText(20), args.getOrNull(0)?.toInt() ?: 8089).start()
    println("-Dvmhub.api.url=${hub.url}")
    println("Pairing code (one use): ${hub.pairCode}")
}
