/*
 * Sends a batch of console commands to a server over a hand-built WebSocket connection and returns
 * the replies keyed by command identifier. execute connects, performs the HTTP upgrade with the
 * password as the request path, and checks the accept header. It then writes one masked text frame
 * per command and reads frames until every identifier has a reply. A wrapping input stream calls
 * checkBudget before each read, so the handshake and the reading loop share a single deadline.
 */
package ru.quarelix.app

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.FilterInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

object RustWebRcon {
    fun execute(host: String, port: Int, password: String, commands: List<Pair<Int, String>>, timeoutMs: Int = 8000): Map<Int, String> {
        // Replies are keyed by identifier and the loop stops once there is one per command, so
        // duplicate identifiers could never be satisfied.
        require(commands.isNotEmpty() && commands.map { it.first }.distinct().size == commands.size)
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 5000)
            // Only the steps after connect count against timeoutMs; connect has its own 5000 ms
            // limit.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            val input = object : FilterInputStream(socket.getInputStream()) {
                // Resetting soTimeout to the remaining time before each read stops a slow trickle
                // of bytes from running past the deadline.
                override fun read(): Int { checkBudget(deadline, socket); return `in`.read() }
                override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                    checkBudget(deadline, socket); return `in`.read(buffer, offset, length)
                }
            }
            val output = socket.getOutputStream()
            val keyBytes = ByteArray(16).also(SecureRandom()::nextBytes)
            val key = Base64.getEncoder().encodeToString(keyBytes)
            // URLEncoder turns spaces into '+', which a path keeps literally, so they become %20.
            val encodedPassword = URLEncoder.encode(password, "UTF-8").replace("+", "%20")
            // IPv6 literals contain ':' and must be bracketed in the Host header.
            val hostHeader = if (host.contains(':')) "[$host]:$port" else "$host:$port"
            val request = "GET /$encodedPassword HTTP/1.1\r\nHost: $hostHeader\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
            output.write(request.toByteArray(Charsets.US_ASCII)); output.flush()

            val response = ByteArrayOutputStream()
            // Last four bytes read; 0x0d0a0d0a marks the end of the HTTP headers (CRLF CRLF)
            var window = 0
            // Reading one byte at a time consumes nothing past the blank line, so the first frame
            // stays unread; headers are capped at 16384 bytes.
            while (response.size() < 16384) {
                checkBudget(deadline, socket)
                val b = input.readByte(); response.write(b)
                // Shifting an Int left by 8 drops the oldest byte, so only the last four remain.
                window = (window shl 8) or b
                if (window == 0x0d0a0d0a) break
            }
            require(window == 0x0d0a0d0a) { "Неполный ответ WebRCON" }
            val lines = response.toString("US-ASCII").split("\r\n")
            // For "HTTP/1.1 101 Switching Protocols", the second space-separated token is "101".
            require(lines.first().split(' ').getOrNull(1) == "101") { "WebRCON отклонил подключение. Проверьте адрес, порт и пароль." }
            val accept = lines.firstOrNull { it.startsWith("Sec-WebSocket-Accept:", true) }?.substringAfter(':')?.trim()
            // Per RFC 6455, the accept value is Base64 of SHA-1 over the sent key joined with this
            // fixed GUID.
            val expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            require(accept == expected) { "Сервер вернул неверное подтверждение WebSocket" }

            commands.forEach { (id, command) ->
                writeFrame(output, 1, JSONObject().put("Identifier", id).put("Message", command).put("Name", "VMHub").toString().toByteArray())
            }
            val expectedIds = commands.map { it.first }.toSet()
            val results = mutableMapOf<Int, String>()
            val message = ByteArrayOutputStream(); var fragmented = false
            while (results.size < commands.size) {
                try {
                checkBudget(deadline, socket)
                val first = input.readByte(); val second = input.readByte()
                // Reserved bits 0x70 must be zero because no extension was negotiated.
                require(first and 0x70 == 0) { "Неподдерживаемое расширение WebSocket" }
                val fin = first and 0x80 != 0; val opcode = first and 0x0f
                val length = when (val small = second and 0x7f) {
                    // Length 126 means a 16-bit big-endian length follows; bytes 0x01 0x00 give
                    // 256.
                    126 -> ((input.readByte() shl 8) or input.readByte()).toLong()
                    // Length 127 means eight big-endian bytes; a top bit set yields a negative
                    // Long, which the range check below rejects.
                    127 -> generateSequence { input.readByte() }.take(8).fold(0L) { value, byte -> (value shl 8) or byte.toLong() }
                    else -> small.toLong()
                }
                // Caps both the single frame and the accumulated fragmented message at 1 MiB.
                require(length in 0..1_048_576 && message.size() + length <= 1_048_576) { "Слишком большой ответ RCON" }
                // Control opcodes (8 and above) must be unfragmented and at most 125 bytes.
                require(opcode < 8 || (fin && length <= 125)) { "Некорректный управляющий кадр" }
                val mask = if (second and 0x80 != 0) input.exact(4) else null
                val payload = input.exact(length.toInt()).also { if (mask != null) for (i in it.indices) it[i] = (it[i].toInt() xor mask[i % 4].toInt()).toByte() }
                when (opcode) {
                    // A continuation needs an open message, and a new text frame must not start
                    // while one is open.
                    0 -> { require(fragmented); message.write(payload); fragmented = !fin }
                    1 -> { require(!fragmented); message.write(payload); fragmented = !fin }
                    8 -> throw EOFException("RCON закрыл соединение до ответа")
                    // Answer ping with pong; control frames never complete a message
                    9 -> { writeFrame(output, 10, payload); continue }
                    10 -> continue
                    else -> throw IllegalStateException("Неподдерживаемый кадр WebSocket")
                }
                if (fin) {
                    // Replies that are not valid JSON are dropped, and the buffer is cleared
                    // either way.
                    val json = runCatching { JSONObject(message.toString("UTF-8")) }.getOrNull()
                    message.reset()
                    // A missing Identifier becomes Int.MIN_VALUE and is ignored unless some
                    // command used it; unknown identifiers are ignored too.
                    if (json != null) json.optInt("Identifier", Int.MIN_VALUE).takeIf { it in expectedIds }?.let { results[it] = json.optString("Message") }
                }
                } catch (error: java.io.IOException) {
                    // Timeouts and EOF are IOExceptions, so they are rethrown with a warning that
                    // the commands may already have run.
                    throw java.io.IOException("Команда отправлена, но ответ не получен. Проверьте состояние сервера перед повтором.", error)
                }
            }
            return results
        }
    }
    /**
     * Remaining nanoseconds are converted to milliseconds; throwing at zero or below matters
     * because soTimeout 0 would mean no timeout.
     */
    private fun checkBudget(deadline: Long, socket: Socket) { val left = ((deadline - System.nanoTime()) / 1_000_000).toInt(); if (left <= 0) throw java.net.SocketTimeoutException("RCON: истекло время ожидания"); socket.soTimeout = left }
    private fun java.io.InputStream.readByte(): Int = read().also { if (it < 0) throw EOFException("RCON закрыл соединение") }
    /**
     * read may return fewer bytes than asked, so it loops until the buffer is full.
     */
    private fun java.io.InputStream.exact(size: Int): ByteArray = ByteArray(size).also { var offset = 0; while (offset < size) { val read = read(it, offset, size - offset); if (read < 0) throw EOFException("Неполный ответ RCON"); offset += read } }
    private fun writeFrame(output: java.io.OutputStream, opcode: Int, payload: ByteArray) {
        val mask = ByteArray(4).also(SecureRandom()::nextBytes)
        output.write(0x80 or opcode)
        // Client frames are always final and masked (0x80 on both header bytes); lengths under 126
        // go inline, up to 65535 in two bytes, else in eight.
        if (payload.size < 126) output.write(0x80 or payload.size)
        else if (payload.size <= 65535) { output.write(0x80 or 126); output.write(payload.size ushr 8); output.write(payload.size and 0xff) }
        else { output.write(0x80 or 127); for (i in 7 downTo 0) output.write(((payload.size.toLong() ushr (i * 8)) and 0xff).toInt()) }
        // Each payload byte is XORed with the mask byte at index modulo 4.
        output.write(mask); payload.indices.forEach { output.write(payload[it].toInt() xor mask[it % 4].toInt()) }; output.flush()
    }
}
