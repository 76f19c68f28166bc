/*
 * Persists the saved server connections as one JSON array string in private SharedPreferences and
 * rebuilds Server objects from it. save flattens each Server and its nested players, online
 * samples, player activity, guests and Rust data into JSONObjects, passing the token through
 * TokenCipher first. load reverses this with the matching decode helpers and decrypts the token.
 * Each encode helper has a decode partner that reads the same keys, so a key renamed on one side
 * quietly becomes a default on the other. The store keeps no cache: every load reparses the stored
 * string and every save overwrites it.
 */
package ru.quarelix.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

internal class ServerConnectionStore(context: Context) {
    /**
     * All connections live under the single key "servers" in this private preferences file, and
     * load and save must both use that key.
     */
    private val preferences = context.getSharedPreferences("server_connections", Context.MODE_PRIVATE)
    /**
     * Used only for the token field: encrypt on save and decrypt on load, so load must be able to
     * decrypt whatever encrypt wrote.
     */
    private val cipher = TokenCipher()

    /**
     * Failures are all-or-nothing: a malformed array, a missing id, name or url, a non-object
     * element or a throwing decrypt returns an empty list, not the entries read so far. Live state
     * is not restored: online is always false, uptime is a placeholder, and every entry is marked
     * as awaiting a check.
     */
    fun load(): List<Server> {
        // Any exception thrown inside is caught here and turns the result into an empty list. This
        // includes exceptions from RustServerInfo.parse and from the nested decode helpers.
        return runCatching {
            val result = mutableListOf<Server>()
            // A first run with no saved key parses "[]" and yields an empty list without error;
            // the elvis only covers a null coming back from getString.
            val array = JSONArray(preferences.getString("servers", "[]") ?: "[]")
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // optString returns an empty string for a missing key. Blank values skip decrypt
                // entirely and load as a null token, matching save, which writes "" for a null
                // token.
                val encrypted = item.optString("token")
                // getString for id, name and url throws when a key is absent, while the other
                // fields fall back to opt defaults (0, 0L, "" or false). An unrecognised kind,
                // such as a stored "Foo", makes valueOf throw, and the inner runCatching turns
                // that into Agent instead of failing the whole load. A blank certificatePin loads
                // as null, the reverse of save writing "" for null.
                result += Server(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    subtitle = item.optString("subtitle", "Сохранённое подключение"),
                    online = false,
                    cpu = item.optInt("cpu", 0),
                    memory = item.optInt("memory", 0),
                    disk = item.optInt("disk", 0),
                    uptime = "Ожидает обновления",
                    url = item.getString("url"),
                    token = encrypted.takeIf { it.isNotBlank() }?.let(cipher::decrypt),
                    kind = runCatching { ServerKind.valueOf(item.optString("kind", "Agent")) }.getOrDefault(ServerKind.Agent),
                    certificatePin = item.optString("certificatePin").takeIf { it.isNotBlank() },
                    nodeName = item.optString("nodeName"),
                    cpuModel = item.optString("cpuModel"),
                    cpuCores = item.optInt("cpuCores"),
                    memoryUsed = item.optLong("memoryUsed"),
                    memoryTotal = item.optLong("memoryTotal"),
                    diskUsed = item.optLong("diskUsed"),
                    diskTotal = item.optLong("diskTotal"),
                    kernel = item.optString("kernel"),
                    swapUsed = item.optLong("swapUsed"),
                    swapTotal = item.optLong("swapTotal"),
                    loadAverage = item.optString("loadAverage"),
                    updatedAt = item.optLong("updatedAt"),
                    latencyMs = item.optLong("latencyMs"),
                    httpStatus = item.optInt("httpStatus"),
                    serverHeader = item.optString("serverHeader"),
                    tlsInfo = item.optString("tlsInfo"),
                    certificateSubject = item.optString("certificateSubject"),
                    certificateExpiresAt = item.optLong("certificateExpiresAt"),
                    osInfo = item.optString("osInfo"),
                    processCount = item.optInt("processCount"),
                    networkIn = item.optLong("networkIn"),
                    networkOut = item.optLong("networkOut"),
                    agentVersion = item.optString("agentVersion"),
                    gameName = item.optString("gameName"),
                    gameMap = item.optString("gameMap"),
                    gameVersion = item.optString("gameVersion"),
                    gameDescription = item.optString("gameDescription"),
                    playersOnline = item.optInt("playersOnline"),
                    playersMax = item.optInt("playersMax"),
                    queuedPlayers = item.optInt("queuedPlayers"),
                    joiningPlayers = item.optInt("joiningPlayers"),
                    playerSource = item.optString("playerSource", "Public Query"),
                    players = item.optJSONArray("players")?.let { decodePlayers(it) } ?: emptyList(),
                    onlineHistory = item.optJSONArray("onlineHistory")?.let { decodeOnlineHistory(it) } ?: emptyList(),
                    playerActivity = item.optJSONArray("playerActivity")?.let { decodePlayerActivity(it) } ?: emptyList(),
                    peakPlayers = item.optInt("peakPlayers"),
                    rustInfo = item.optJSONObject("rustInfo")?.let { RustServerInfo.parse(it.toString()) },
                    rustHistory = item.optJSONArray("rustHistory")?.let { decodeRustHistory(it) } ?: emptyList(),
                    guests = item.optJSONArray("guests")?.let { decodeGuests(it) } ?: emptyList(),
                    awaitingCheck = true
                )
            }
            result
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the stored list as a whole, so callers must pass every server to keep. Online state
     * and uptime are not written, and a null rustInfo drops the key, because org.json's put removes
     * the mapping for a null value.
     */
    fun save(servers: List<Server>) {
        val array = JSONArray()
        // Nested lists are written as JSON arrays so load can read them with optJSONArray. An
        // empty list is written as [] and decodes back to an empty list. Long fields are written
        // as numbers and read with optLong, so large byte counts and timestamps keep their value.
        servers.forEach { connection ->
            array.put(JSONObject()
                .put("id", connection.id)
                .put("name", connection.name)
                .put("subtitle", connection.subtitle)
                .put("cpu", connection.cpu)
                .put("memory", connection.memory)
                .put("disk", connection.disk)
                .put("url", connection.url)
                .put("token", connection.token?.let(cipher::encrypt) ?: "")
                .put("kind", connection.kind.name)
                .put("certificatePin", connection.certificatePin ?: "")
                .put("nodeName", connection.nodeName)
                .put("cpuModel", connection.cpuModel)
                .put("cpuCores", connection.cpuCores)
                .put("memoryUsed", connection.memoryUsed)
                .put("memoryTotal", connection.memoryTotal)
                .put("diskUsed", connection.diskUsed)
                .put("diskTotal", connection.diskTotal)
                .put("kernel", connection.kernel)
                .put("swapUsed", connection.swapUsed)
                .put("swapTotal", connection.swapTotal)
                .put("loadAverage", connection.loadAverage)
                .put("updatedAt", connection.updatedAt)
                .put("latencyMs", connection.latencyMs)
                .put("httpStatus", connection.httpStatus)
                .put("serverHeader", connection.serverHeader)
                .put("tlsInfo", connection.tlsInfo)
                .put("certificateSubject", connection.certificateSubject)
                .put("certificateExpiresAt", connection.certificateExpiresAt)
                .put("osInfo", connection.osInfo)
                .put("processCount", connection.processCount)
                .put("networkIn", connection.networkIn)
                .put("networkOut", connection.networkOut)
                .put("agentVersion", connection.agentVersion)
                .put("gameName", connection.gameName)
                .put("gameMap", connection.gameMap)
                .put("gameVersion", connection.gameVersion)
                .put("gameDescription", connection.gameDescription)
                .put("playersOnline", connection.playersOnline)
                .put("playersMax", connection.playersMax)
                .put("queuedPlayers", connection.queuedPlayers)
                .put("joiningPlayers", connection.joiningPlayers)
                .put("playerSource", connection.playerSource)
                .put("players", encodePlayers(connection.players))
                .put("onlineHistory", encodeOnlineHistory(connection.onlineHistory))
                .put("playerActivity", encodePlayerActivity(connection.playerActivity))
                .put("peakPlayers", connection.peakPlayers)
                .put("rustInfo", connection.rustInfo?.toJson())
                .put("rustHistory", encodeRustHistory(connection.rustHistory))
                .put("guests", encodeGuests(connection.guests))
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save sees the new list, but no result or error reaches the caller.
        preferences.edit().putString("servers", array.toString()).apply()
    }

    /**
     * Writes fourteen keys per guest, and decodeGuests reads the same fourteen back.
     */
    private fun encodeGuests(guests: List<GuestInfo>): JSONArray = JSONArray().also { array ->
        guests.forEach { guest ->
            array.put(JSONObject()
                .put("id", guest.id)
                .put("name", guest.name)
                .put("type", guest.type)
                .put("node", guest.node)
                .put("status", guest.status)
                .put("cpu", guest.cpu)
                .put("cpuCores", guest.cpuCores)
                .put("memoryUsed", guest.memoryUsed)
                .put("memoryTotal", guest.memoryTotal)
                .put("diskUsed", guest.diskUsed)
                .put("diskTotal", guest.diskTotal)
                .put("uptime", guest.uptime)
                .put("networkIn", guest.networkIn)
                .put("networkOut", guest.networkOut)
            )
        }
    }

    /**
     * health is put as is; when it is null, org.json's put drops the key, and decodePlayers reads
     * the absent key back as null.
     */
    private fun encodePlayers(players: List<GamePlayer>): JSONArray = JSONArray().also { array ->
        players.forEach { player ->
            array.put(JSONObject()
                .put("id", player.id)
                .put("name", player.name)
                .put("ping", player.ping)
                .put("connected", player.connected)
                .put("connectedSeconds", player.connectedSeconds)
                .put("health", player.health)
            )
        }
    }

    /**
     * Builds the list by index. A non-object element makes getJSONObject throw, which escapes to
     * load and empties the whole server list, not just this player list.
     */
    private fun decodePlayers(array: JSONArray): List<GamePlayer> = List(array.length()) { index ->
        val player = array.getJSONObject(index)
        // health is checked with has and isNull first because optDouble would otherwise return NaN
        // for a missing or null value. With the check, a player saved as {"id":"1"} loads with
        // health null.
        GamePlayer(
            id = player.optString("id"),
            name = player.optString("name"),
            ping = player.optInt("ping"),
            connected = player.optString("connected"),
            connectedSeconds = player.optLong("connectedSeconds"),
            health = player.takeIf { it.has("health") && !it.isNull("health") }?.optDouble("health")
        )
    }

    /**
     * Each sample becomes {timestamp, players} in list order, so decodeOnlineHistory restores the
     * same sequence.
     */
    private fun encodeOnlineHistory(history: List<OnlineSample>): JSONArray = JSONArray().also { array ->
        history.forEach { array.put(JSONObject().put("timestamp", it.timestamp).put("players", it.players)) }
    }

    /**
     * Missing fields default to 0, so a sample object with no keys loads as OnlineSample(0, 0).
     */
    private fun decodeOnlineHistory(array: JSONArray): List<OnlineSample> = List(array.length()) { index ->
        array.getJSONObject(index).let { OnlineSample(it.optLong("timestamp"), it.optInt("players")) }
    }

    private fun encodePlayerActivity(activity: List<PlayerActivity>): JSONArray = JSONArray().also { array ->
        activity.forEach {
            // joined is stored as a JSON boolean; on load optBoolean yields false when the key is
            // missing.
            array.put(JSONObject().put("timestamp", it.timestamp).put("name", it.name).put("joined", it.joined))
        }
    }

    private fun decodePlayerActivity(array: JSONArray): List<PlayerActivity> = List(array.length()) { index ->
        array.getJSONObject(index).let {
            // Arguments are positional, so they rely on PlayerActivity's parameter order being
            // timestamp, name, joined.
            PlayerActivity(it.optLong("timestamp"), it.optString("name"), it.optBoolean("joined"))
        }
    }

    /**
     * Here id is read as an int, unlike the string id of players: a guest saved with id 101
     * round-trips, and a missing or non-numeric id becomes 0.
     */
    private fun decodeGuests(array: JSONArray): List<GuestInfo> = List(array.length()) { index ->
        array.getJSONObject(index).let {
            GuestInfo(
                id = it.optInt("id"),
                name = it.optString("name"),
                type = it.optString("type"),
                node = it.optString("node"),
                status = it.optString("status"),
                cpu = it.optInt("cpu"),
                cpuCores = it.optInt("cpuCores"),
                memoryUsed = it.optLong("memoryUsed"),
                memoryTotal = it.optLong("memoryTotal"),
                diskUsed = it.optLong("diskUsed"),
                diskTotal = it.optLong("diskTotal"),
                uptime = it.optLong("uptime"),
                networkIn = it.optLong("networkIn"),
                networkOut = it.optLong("networkOut")
            )
        }
    }
}
