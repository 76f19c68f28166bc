/*
 * Turns an action key plus free-text input into one console command string. It validates the input
 * and throws with a user-facing message when the input is unusable. Player-targeted keys take the
 * id and name from the attached player.
 */
package ru.quarelix.app

data class RustAction(
    val key: String,
    val title: String,
    val description: String,
    val readOnly: Boolean = false,
    val inputLabel: String? = null,
    val defaultInput: String = "",
    val player: GamePlayer? = null,
) {
    /**
     * Keys not listed here fall through to else and return the key itself, ignoring the input.
     */
    fun command(input: String): String = when (key) {
        "say" -> {
            require(input.isNotBlank()) { "Введите сообщение" }
            "say ${rustQuote(input.trim())}"
        }
        "env.time" -> {
            // Accepts a comma as the decimal mark, so "6,5" becomes 6.5 and yields "env.time 6.5",
            // while "6" yields "env.time 6.0".
            val time = input.replace(',', '.').toDoubleOrNull()
            check(time != null && time.isFinite() && time >= 0.0 && time < 24.0) { "Введите час от 0 до 23,99" }
            "env.time $time"
        }
        "server.maxplayers" -> {
            val value = input.toIntOrNull()
            // Non-numeric input gives null, which is outside the range, so it fails this check
            // too.
            check(value in 1..1000) { "Введите число от 1 до 1000" }
            "server.maxplayers $value"
        }
        "kick" -> {
            // Throws IllegalArgumentException when the action was built without a player.
            val playerId = requireNotNull(player).id.rustPlayerId()
            "kick $playerId ${rustQuote(input.ifBlank { "Отключён администратором" })}"
        }
        "banid" -> {
            val target = requireNotNull(player)
            "banid ${target.id.rustPlayerId()} ${rustQuote(target.name)} ${rustQuote(input.ifBlank { "Нарушение правил" })}"
        }
        "unban" -> "unban ${input.trim().rustPlayerId()}"
        "restart" -> "restart 300 ${rustQuote("Перезапуск сервера через 5 минут")}"
        "custom" -> {
            val command = input.trim()
            require(command.isNotEmpty() && command.length <= 1_000) {
                "Введите одну команду без переносов строк и точки с запятой"
            }
            // Rejects line breaks, semicolons and every other control character below 0x20, so the
            // text stays a single command.
            require(command.none { it == '\n' || it == '\r' || it == ';' || it.code < 0x20 }) {
                "Введите одну команду без переносов строк и точки с запятой"
            }
            command
        }
        "mute", "unmute" ->
            "$key ${requireNotNull(player).id.rustPlayerId()}"
        else -> key
    }
}
