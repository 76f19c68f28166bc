/*
 * Runs a WebSocket server that checks the password in the handshake path. It answers each JSON
 * request one at a time from in-memory players, bans, chat and counters, and records every command
 * for tests to read through received.
 */
package stubs

// Stands in for a Rust game server's WebRCON on 127.0.0.1. No game runs: the commands the app
// sends are answered from this object's own players, chat, bans and server figures.

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

class RustRconStandIn(val password: String, port: Int = 0) {
    data class Player(val steamId: String, val name: String, val ping: Int, val joinedAt: Long, val health: Double = 100.0) {
        val connectedSeconds get() = (System.currentTimeMillis() - joinedAt) / 1000
    }

    private var maxPlayers = 100
    private val hostname = "Local Rust stand-in"
    private val map = "Procedural Map"
    private val queued = 0
    private val joining = 0
    private val fps = 60.0
    private val memory = 2048L
    private val entities = 120_000L
    private val startedAt = System.currentTimeMillis()
    private val playerMap = LinkedHashMap<String, Player>()
    private val chatLog = mutableListOf<Pair<String, Long>>()
    private val bans = LinkedHashMap<String, List<String>>()
    private val commands = mutableListOf<String>()
    private var bytesIn = 0L
    private var bytesOut = 0L

    val received: List<String> get() = synchronized(this) { commands.toList() }

    private val bound = CountDownLatch(1)
    @Volatile private var failure: Exception? = null
    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
        // The password is the URL path; any other path is refused before the upgrade.
        override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
            if (URLDecoder.decode(request.resourceDescriptor, "UTF-8") != "/$password") throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "Wrong password")
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
        }
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
        override fun onMessage(conn: WebSocket, message: String) { conn.send(reply(message)) }
        override fun onError(conn: WebSocket?, ex: Exception) { if (conn == null) { failure = ex; bound.countDown() } }
        override fun onStart() { bound.countDown() }
    }.apply { isReuseAddr = true }

    val port: Int get() = server.port
    val address: String get() = "127.0.0.1:$port"

    fun start(): RustRconStandIn {
        server.start(); bound.await()
        failure?.let { throw it }
        return this
    }

    fun stop() = server.stop(1000)

    @Synchronized fun addPlayer(steamId: String, name: String, ping: Int = 40) { playerMap[steamId] = Player(steamId, name, ping, System.currentTimeMillis()) }

    @Synchronized fun removePlayer(steamId: String) { playerMap.remove(steamId) }

    @Synchronized private fun reply(raw: String): String {
        val request = JSONObject(raw)
        val command = request.optString("Message").trim()
        commands += command
        bytesIn += raw.toByteArray().size
        val text = run(command)
        // Every reply has Type "Generic" and an empty Stacktrace, and nothing is sent unprompted,
        // whereas a Rust server also pushes console and chat output to its clients.
        return JSONObject().put("Identifier", request.opt("Identifier")).put("Message", text).put("Type", "Generic").put("Stacktrace", "")
            .toString().also { bytesOut += it.toByteArray().size }
    }

    private fun run(command: String): String {
        val args = arguments(command.substringAfter(' ', ""))
        // Hostname, map, framerate, memory, entity count and queue figures are fixed here, and
        // GameTime is the host clock, while a Rust server reports live values and its in-game
        // time.
        return when (command.substringBefore(' ')) {
            "serverinfo" -> JSONObject()
                .put("Hostname", hostname).put("MaxPlayers", maxPlayers).put("Players", playerMap.size)
                .put("Queued", queued).put("Joining", joining).put("Framerate", fps).put("Memory", memory)
                .put("EntityCount", entities).put("Uptime", (System.currentTimeMillis() - startedAt) / 1000)
                .put("GameTime", TIME_FORMAT.format(Date())).put("SaveCreatedTime", TIME_FORMAT.format(Date(startedAt)))
                .put("Map", map).put("Protocol", "stand-in").put("Restarting", false).put("Collections", 0)
                .put("NetworkIn", bytesIn).put("NetworkOut", bytesOut).toString()
            "playerlist" -> JSONArray(playerMap.values.map {
                JSONObject().put("SteamID", it.steamId).put("DisplayName", it.name).put("Ping", it.ping)
                    .put("ConnectedSeconds", it.connectedSeconds).put("Health", it.health)
            }).toString()
            "kick" -> args.firstOrNull()?.let(playerMap::remove)?.let { "Kicked: ${it.name}" } ?: "Player not found"
            "banid" -> {
                val id = args.firstOrNull() ?: return "Usage: banid <steamid> \"name\" \"reason\""
                bans[id] = args.drop(1); playerMap.remove(id)
                "Banned: $id"
            }
            "unban" -> if (args.firstOrNull()?.let(bans::remove) != null) "Unbanned: ${args[0]}" else "Not banned"
            "banlistex" -> bans.entries.withIndex().joinToString("\n") { (index, ban) ->
                "${index + 1} ${ban.key} \"${ban.value.getOrElse(0) { "" }}\" \"${ban.value.getOrElse(1) { "" }}\" -1"
            }
            "say" -> args.joinToString(" ").also { chatLog += it to System.currentTimeMillis() / 1000 }.let { "[SERVER] $it" }
            "chat.tail" -> JSONArray(chatLog.takeLast(args.firstOrNull()?.toIntOrNull() ?: 10).map { (text, time) ->
                JSONObject().put("Message", text).put("Username", "SERVER").put("Time", time)
            }).toString()
            "server.maxplayers" -> { args.firstOrNull()?.toIntOrNull()?.let { maxPlayers = it }; "server.maxplayers: \"$maxPlayers\"" }
            else -> "OK: $command"
        }
    }

    private companion object {
        val TIME_FORMAT = SimpleDateFormat("MM/dd/yyyy HH:mm:ss")

        // Splits at spaces; a quoted argument may hold spaces and \" or \\ escapes.
        fun arguments(text: String) = Regex("\"((?:\\\\.|[^\"\\\\])*)\"|(\\S+)").findAll(text)
            .map { match -> match.groups[1]?.value?.replace(Regex("\\\\(.)"), "$1") ?: match.value }.toList()
    }
}

// Manual run: [port, default 28016] [password, default "secret"]
fun main(args: Array<String>) {
    val rcon = RustRconStandIn(args.getOrElse(1) { "secret" }, args.getOrNull(0)?.toInt() ?: 28016).start()
    rcon.addPlayer("76561198000000001", "Alice", 35)
    rcon.addPlayer("76561198000000002", "Bob", 80)
    println("WebRCON: ${rcon.address}, password: ${rcon.password}")
}
