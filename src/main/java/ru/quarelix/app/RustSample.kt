/*
 * Holds one server status sample and converts it to and from JSON with snake_case keys; parse
 * reads what json writes, returns null for unusable input and drops all metrics of an offline
 * sample.
 */
package ru.quarelix.app

import org.json.JSONObject

data class RustSample(
    val time: Long,
    val online: Boolean,
    val players: Int? = null,
    val slots: Int? = null,
    val queued: Int? = null,
    val joining: Int? = null,
    val fps: Double? = null,
    val memoryMb: Long? = null,
    val entities: Long? = null,
    val latencyMs: Long? = null,
    val averagePing: Double? = null,
    val p95Ping: Int? = null,
    val uptime: Long? = null,
) {
    /**
     * Null fields go through put's Object overload, which removes the key, so absent metrics are
     * omitted instead of written as null.
     */
    fun json(): JSONObject = JSONObject()
        .put("time", time)
        .put("online", online)
        .put("players", players)
        .put("slots", slots)
        .put("queued", queued)
        .put("joining", joining)
        .put("fps", fps)
        .put("memory_mb", memoryMb)
        .put("entities", entities)
        .put("latency_ms", latencyMs)
        .put("average_ping", averagePing)
        .put("p95_ping", p95Ping)
        .put("uptime", uptime)

    companion object {
        // Any exception, such as a missing or non-numeric time or a failed require, is caught and
        // yields null.
        fun parse(json: JSONObject): RustSample? = runCatching {
            val time = json.getLong("time")
            require(time > 0 && json.has("online"))
            // An offline sample keeps only its time, and any metrics in the JSON are ignored.
            if (!json.getBoolean("online")) return RustSample(time, online = false)
            RustSample(
                time = time,
                online = true,
                players = json.numberOrNull("players")?.toInt(),
                slots = json.numberOrNull("slots")?.toInt(),
                queued = json.numberOrNull("queued")?.toInt(),
                joining = json.numberOrNull("joining")?.toInt(),
                fps = json.numberOrNull("fps"),
                memoryMb = json.numberOrNull("memory_mb")?.toLong(),
                entities = json.numberOrNull("entities")?.toLong(),
                latencyMs = json.numberOrNull("latency_ms")?.toLong(),
                averagePing = json.numberOrNull("average_ping"),
                p95Ping = json.numberOrNull("p95_ping")?.toInt(),
                uptime = json.numberOrNull("uptime")?.toLong(),
            )
        }.getOrNull()

        // Missing, negative or non-finite values become null, and toInt or toLong later truncate
        // accepted values, so 12.7 players becomes 12.
        private fun JSONObject.numberOrNull(key: String): Double? {
            return optDouble(key, Double.NaN).takeIf { it.isFinite() && it >= 0 }
        }
    }
}
