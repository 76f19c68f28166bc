package ru.quarelix.app

import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads "host:port", an IPv6 host in brackets as HostPort.toString() writes it. Null for a blank
 * host or a port outside 1..65535.
 */
internal fun parseHostPort(text: String): HostPort? {
    val value = text.trim()
    val host = if (value.startsWith('[')) value.substringAfter('[').substringBefore("]:", "") else value.substringBeforeLast(':', "")
    val port = value.substringAfterLast(':').toIntOrNull()
    return if (host.isNotBlank() && port != null && port in 1..65535) HostPort(host, port) else null
}

/**
 * Runs commands on the server's WebRCON: the address is in url, the password after the first line
 * break of token. Blocking; throws with a message for the user.
 */
internal fun rustExecute(server: Server, commands: List<Pair<Int, String>>): Map<Int, String> {
    val address = requireNotNull(parseHostPort(server.url.orEmpty())) { "Неверный адрес WebRCON" }
    return RustWebRcon.execute(address.host, address.port, server.token?.substringAfter('\n', "").orEmpty(), commands)
}

/**
 * One poll of a Rust server, then its cloud sync. A failed poll keeps the previous data, goes
 * through recordRustFailure and returns its message as the second value.
 */
internal suspend fun pollRustServer(server: Server, cloud: CloudMetricsClient): Pair<Server, String?> {
    val (polled, error) = withContext(Dispatchers.IO) {
        runCatching { readRustServer(server) }
            .fold({ it to null }, { recordRustFailure(server).copy(awaitingCheck = false) to (it.message ?: "RCON не ответил") })
    }
    // A failed sync leaves the polled server as it is.
    return cloud.sync(polled).getOrDefault(polled) to error
}

private fun readRustServer(server: Server): Server {
    val started = System.currentTimeMillis()
    val replies = rustExecute(server, listOf(1 to "serverinfo", 2 to "playerlist"))
    val now = System.currentTimeMillis()
    val info = requireNotNull(RustServerInfo.parse(replies[1].orEmpty())) { "Сервер не вернул serverinfo" }
    val players = parseRustPlayers(replies[2].orEmpty())
    // Players are matched by SteamID against the previous poll.
    val joined = players.filter { player -> server.players.none { it.id == player.id } }.map { PlayerActivity(now, it.name, true) }
    val left = server.players.filter { player -> players.none { it.id == player.id } }.map { PlayerActivity(now, it.name, false) }
    val updated = server.copy(
        online = true,
        awaitingCheck = false,
        updatedAt = now,
        latencyMs = now - started,
        gameName = info.hostname,
        gameMap = info.map,
        gameVersion = info.version,
        playersOnline = info.players,
        playersMax = info.maxPlayers,
        queuedPlayers = info.queued,
        joiningPlayers = info.joining,
        networkIn = info.networkIn ?: 0,
        networkOut = info.networkOut ?: 0,
        uptime = info.uptime?.let(::rustDuration) ?: "—",
        rustInfo = info,
        players = players,
        playerSource = "WebRCON",
        peakPlayers = max(server.peakPlayers, info.players),
        playerActivity = (server.playerActivity + joined + left).filter { it.timestamp >= now - RUST_HISTORY_AGE },
    )
    return updated.copy(rustHistory = mergeRustHistory(arrayOf(server.rustHistory, listOf(rustSample(updated))), now))
}
