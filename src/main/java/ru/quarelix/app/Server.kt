/*
 * Holds one monitored server's state as a single immutable value: its identity, connection
 * settings (address, token, kind, certificate pin), host load and capacity figures, HTTP and TLS
 * probe results, game-server details and recorded histories. Because it is a data class, a change
 * is made by copy() with the altered fields, producing a new value. Only the first eight
 * parameters lack defaults, so a server can be built from basic status alone.
 */
package ru.quarelix.app

/**
 * Generated equals and hashCode compare every constructor field, list contents included, so two
 * snapshots differing only in history or players are unequal.
 */
data class Server(
    val id: String,
    val name: String,
    val subtitle: String,
    val online: Boolean,
    val cpu: Int,
    val memory: Int,
    val disk: Int,
    val uptime: String,
    val url: String? = null,
    val token: String? = null,
    val kind: ServerKind = ServerKind.Agent,
    val certificatePin: String? = null,
    val nodeName: String = "",
    val cpuModel: String = "",
    val cpuCores: Int = 0,
    val memoryUsed: Long = 0,
    val memoryTotal: Long = 0,
    val diskUsed: Long = 0,
    val diskTotal: Long = 0,
    val kernel: String = "",
    val swapUsed: Long = 0,
    val swapTotal: Long = 0,
    val loadAverage: String = "",
    val updatedAt: Long = 0,
    val latencyMs: Long = 0,
    val httpStatus: Int = 0,
    val serverHeader: String = "",
    val tlsInfo: String = "",
    val certificateSubject: String = "",
    val certificateExpiresAt: Long = 0,
    val osInfo: String = "",
    val processCount: Int = 0,
    val networkIn: Long = 0,
    val networkOut: Long = 0,
    val agentVersion: String = "",
    // Game-server live info.
    val gameName: String = "",
    val gameMap: String = "",
    val gameVersion: String = "",
    val gameDescription: String = "",
    val playersOnline: Int = 0,
    val playersMax: Int = 0,
    val queuedPlayers: Int = 0,
    val joiningPlayers: Int = 0,
    val playerSource: String = "Public Query",
    val players: List<GamePlayer> = emptyList(),
    // Trend history of the online count.
    val onlineHistory: List<OnlineSample> = emptyList(),
    // История заходов игроков.
    val playerActivity: List<PlayerActivity> = emptyList(),
    // Рекорд по онлайну.
    val peakPlayers: Int = 0,
    // Structured Rust server info.
    val rustInfo: RustServerInfo? = null,
    // История снимков Rust-сервера.
    val rustHistory: List<RustSample> = emptyList(),
    // Гости сервера.
    val guests: List<GuestInfo> = emptyList(),
    // True while the server is awaiting a check.
    val awaitingCheck: Boolean = false,
)
