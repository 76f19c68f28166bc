/*
 * Holds one status snapshot of a game server and converts it between raw reply text and a JSON
 * object. parse extracts the JSON from the reply, requires the player counts, and maps keys to
 * fields, turning absent or invalid numbers into null. toJson writes the fields back under the
 * same keys, so a parsed value can be serialized again.
 */
package ru.quarelix.app

import org.json.JSONObject

data class RustServerInfo(
    val hostname: String,
    val players: Int,
    val maxPlayers: Int,
    val queued: Int,
    val joining: Int,
    val fps: Double?,
    val memoryMb: Long?,
    val entities: Long?,
    val uptime: Long?,
    val gameTime: String,
    val saveCreated: String,
    val map: String,
    val version: String,
    val restarting: Boolean,
    val collections: Long?,
    val networkIn: Long?,
    val networkOut: Long?,
    val reservedSlots: Int? = null
) {
    /**
     * org.json's put removes the key when the value is null, so null fields are left out rather
     * than written as JSON null; version is always written under "Protocol".
     */
    fun toJson(): JSONObject = JSONObject()
        .put("Hostname", hostname)
        .put("Players", players)
        .put("MaxPlayers", maxPlayers)
        .put("Queued", queued)
        .put("Joining", joining)
        .put("Framerate", fps)
        .put("Memory", memoryMb)
        .put("EntityCount", entities)
        .put("Uptime", uptime)
        .put("GameTime", gameTime)
        .put("SaveCreatedTime", saveCreated)
        .put("Map", map)
        .put("Protocol", version)
        .put("Restarting", restarting)
        .put("Collections", collections)
        .put("NetworkIn", networkIn)
        .put("NetworkOut", networkOut)
        .put("ReservedSlots", reservedSlots)

    companion object {
        // Any failure returns null instead of throwing: no braces, malformed JSON, or missing
        // Players or MaxPlayers.
        fun parse(raw: String): RustServerInfo? = runCatching {
            // Text around the object is dropped; for "ok {\"Players\":3,\"MaxPlayers\":10} end"
            // the slice runs from the first { to the last }.
            val start = raw.indexOf('{')
            val end = raw.lastIndexOf('}')
            val json = JSONObject(raw.substring(start, end + 1))
            require(json.has("Players") && json.has("MaxPlayers"))
            // Missing, null or negative values are treated as absent.
            fun parseLong(k: String): Long? {
                if (!json.has(k) || json.isNull(k)) return null
                // A non-numeric value also falls back to the -1 default and so becomes null.
                return json.optLong(k, -1L).takeIf { it >= 0L }
            }
            // Framerate defaults to NaN, so a missing, non-numeric or negative value becomes null;
            // Version is read only when Protocol is absent.
            RustServerInfo(
                hostname = json.optString("Hostname"),
                players = json.getInt("Players"),
                maxPlayers = json.getInt("MaxPlayers"),
                queued = json.optInt("Queued"),
                joining = json.optInt("Joining"),
                fps = json.optDouble("Framerate", Double.NaN).takeIf { it.isFinite() && it >= 0.0 },
                memoryMb = parseLong("Memory"),
                entities = parseLong("EntityCount"),
                uptime = parseLong("Uptime"),
                gameTime = json.optString("GameTime"),
                saveCreated = json.optString("SaveCreatedTime"),
                map = json.optString("Map"),
                version = json.optString("Protocol", json.optString("Version")),
                restarting = json.optBoolean("Restarting"),
                collections = parseLong("Collections"),
                networkIn = parseLong("NetworkIn"),
                networkOut = parseLong("NetworkOut"),
                reservedSlots = parseLong("ReservedSlots")?.toInt()
            )
        }.getOrNull()
    }
}
