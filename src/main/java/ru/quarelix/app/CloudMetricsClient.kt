/*
 * Sends one server's metrics to a remote HTTP API and, for kinds that isGame accepts, pulls back a
 * week of samples to build a new copy of the Server. Each public call runs on the IO dispatcher
 * inside runCatching, so network, HTTP and JSON errors come back as a failed Result. Every request
 * goes through request. Authenticated calls first get a bearer token from token, which decrypts
 * the stored one or registers the device. Per-server fetch timestamps in the same preferences
 * limit how often Rust history is pulled, and pairCollector clears them.
 */
package ru.quarelix.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CloudMetricsClient(private val context: Context) {
    /**
     * Holds the encrypted token, device_id, last_success and the history_fetch_ keys.
     * lastSuccessfulSync reads the same file by name.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val cipher = TokenCipher()

    /**
     * For RustRcon, an online server is sampled live. An offline one reuses its last stored
     * observation only if that observation was offline. If there is none, the server is returned
     * unchanged and nothing is posted.
     */
    suspend fun sync(server: Server): Result<Server> = withContext(Dispatchers.IO) {
        runCatching {
            var token = token()
            val rustObservation = if (server.kind == ServerKind.RustRcon) {
                if (server.online) rustSample(server)
                else server.rustHistory.lastOrNull()?.takeIf { !it.online }
            } else null
            if (server.kind == ServerKind.RustRcon && !server.online && rustObservation == null) {
                return@runCatching server
            }
            val payload = JSONObject()
                .put("server_id", server.id)
                .put("server_name", server.name)
                .put("server_kind", server.kind.name)
                .put("recorded_at", rustObservation?.time ?: server.updatedAt.takeIf { it > 0L } ?: System.currentTimeMillis())
                .put("online", server.online)
                .put("cpu", server.cpu)
                .put("memory", server.memory)
                .put("disk", server.disk)
                .put("latency_ms", server.latencyMs)
                .put("players_online", server.playersOnline)
                .put("players_max", server.playersMax)
                .put("network_in", server.networkIn)
                .put("network_out", server.networkOut)
                .put("details", JSONObject()
                    .put("uptime", server.uptime)
                    .put("load_average", server.loadAverage)
                    .put("queued_players", server.queuedPlayers)
                    .put("joining_players", server.joiningPlayers)
                    .put("rust", rustObservation?.json()))
            var response = request("POST", "/observations", payload, token)
            if (response.first == 401) {
                // Stored token was rejected: register again and retry once.
                clearToken()
                token = token()
                response = request("POST", "/observations", payload, token)
            }
            // A second 401 or any other non-2xx status fails the Result. last_success is written
            // only after the API accepts the post.
            if (response.first !in 200..299) error("VMHub API: HTTP ${response.first}")
            preferences.edit().putLong("last_success", System.currentTimeMillis()).apply()

            val historyKey = "history_fetch_${server.id}"
            // Non-Rust game kinds fetch history on every sync. RustRcon fetches only with at most
            // one stored sample or once five minutes have passed. Ten samples and a fetch four
            // minutes ago skip the fetch.
            val needsHistory = isGame(server.kind) && (
                server.kind != ServerKind.RustRcon ||
                    server.rustHistory.size <= 1 ||
                    System.currentTimeMillis() - preferences.getLong(historyKey, 0L) >= RUST_HISTORY_MIN_FETCH_MS
            )
            if (!needsHistory) return@runCatching server

            val id = URLEncoder.encode(server.id, "UTF-8")
            val historyResponse = request("GET", "/history/$id?hours=168", null, token)
            // History problems are not errors: the posted server is returned, and because the
            // timestamp is stamped only after a usable response, the next sync tries again.
            if (historyResponse.first !in 200..299) return@runCatching server
            val rows = JSONObject(historyResponse.second).optJSONArray("samples") ?: return@runCatching server
            preferences.edit().putLong(historyKey, System.currentTimeMillis()).apply()
            // Keeps only rows that rustCloudSample turns into a non-null sample.
            val cloudRustHistory = buildList {
                for (index in 0 until rows.length()) {
                    val item = rows.getJSONObject(index)
                    rustCloudSample(item)?.let(::add)
                }
            }
            val history = buildList {
                for (index in 0 until rows.length()) {
                    val item = rows.getJSONObject(index)
                    // For RustRcon, rows marked online 0 are left out of player history. A missing
                    // field defaults to 1 and counts as online.
                    if (server.kind != ServerKind.RustRcon || item.optInt("online", 1) == 1) {
                        add(OnlineSample(item.optLong("recorded_at"), item.optInt("players_online")))
                    }
                }
            }
            val rustHistory = if (server.kind == ServerKind.RustRcon) {
                // Cloud rows, stored samples and the current observation are passed together to
                // mergeRustHistory.
                mergeRustHistory(arrayOf(cloudRustHistory, server.rustHistory, listOfNotNull(rustObservation)))
            } else server.rustHistory
            server.copy(
                onlineHistory = history,
                peakPlayers = max(server.peakPlayers, history.maxOfOrNull { it.players } ?: 0),
                rustHistory = rustHistory
            )
        }
    }

    /**
     * Only status 200 counts as success. The body is parsed as a JSONObject.
     */
    suspend fun collectorStatus(server: Server): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val id = URLEncoder.encode(server.id, "UTF-8")
            val response = request("GET", "/collector/$id", null, token())
            if (response.first != 200) error("Не удалось проверить сборщик VMHub (${response.first})")
            JSONObject(response.second)
        }
    }

    /**
     * A null code unlinks the collector, while any other code is trimmed and sent for pairing.
     * Status 403 gets its own message.
     */
    suspend fun pairCollector(server: Server, code: String?): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(
                "POST",
                if (code == null) "/collector/unlink" else "/collector/pair",
                JSONObject().put("server_id", server.id).apply { code?.trim()?.let { put("code", it) } },
                token()
            )
            if (response.first != 200) error(
                if (response.first == 403) "Код неверный, уже использован или истёк"
                else "Не удалось изменить привязку (${response.first})"
            )
            // Dropping the timestamp lets the next RustRcon sync fetch history without waiting
            // five minutes.
            preferences.edit().remove("history_fetch_${server.id}").apply()
        }
    }

    /**
     * The shared lock serialises token lookup and registration. A token that fails to decrypt is
     * treated as absent, and registration must answer 201.
     */
    private fun token(): String = synchronized(LOCK) {
        preferences.getString("token", null)?.let { encrypted ->
            runCatching { cipher.decrypt(encrypted) }.getOrNull()?.let { return it }
        }
        val response = request("POST", "/register", JSONObject(), null)
        if (response.first != 201) error("Не удалось зарегистрировать устройство: HTTP ${response.first}")
        val json = JSONObject(response.second)
        val token = json.getString("token")
        preferences.edit()
            .putString("device_id", json.getString("device_id"))
            .putString("token", cipher.encrypt(token))
            .apply()
        token
    }

    private fun clearToken() = synchronized(LOCK) {
        // Removing device_id as well makes the next token call register a new device.
        preferences.edit().remove("token").remove("device_id").apply()
    }

    /**
     * Returns the status code and body text, reading the error stream for codes of 400 and above,
     * or an empty string when no stream exists. Connection failures throw to the caller's
     * runCatching.
     */
    private fun request(method: String, path: String, body: JSONObject?, token: String?): Pair<Int, String> {
        val connection = URL("$API_URL$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        try {
            val code = connection.responseCode
            val text = (if (code >= 400) connection.errorStream else connection.inputStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            return code to text
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val PREFERENCES = "vmhub_cloud"
        // The system property vmhub.api.url points runs and tests at another address.
        private val API_URL: String get() = System.getProperty("vmhub.api.url", "https://api.metrics-cloud.example/v1")
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        private const val RUST_HISTORY_MIN_FETCH_MS = 5L * 60L * 1000L
        /**
         * Lives in the companion, so every client instance shares the same lock.
         */
        private val LOCK = Any()

        /**
         * Returns 0 until a post has succeeded on this device.
         */
        fun lastSuccessfulSync(context: Context): Long =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong("last_success", 0L)
    }
}
