/*
 * Defines the Rust RCON command catalogs and helpers that turn raw RCON output and user input into
 * checked values. parseRustPlayers pulls the JSON array out of a playerlist reply and maps each
 * entry to a GamePlayer, formatting session time with rustDuration. rustQuote and rustPlayerId
 * validate arguments and throw IllegalArgumentException on bad input, while redactRustText masks
 * the stored password and rustSensitiveCommand flags commands by keyword.
 */
package ru.quarelix.app

import org.json.JSONArray

internal val rustReadCommands = listOf(
    RustAction("serverinfo", "Полная статистика", "Все показатели, которые сообщает Rust", true),
    RustAction("status", "Состояние и подключения", "Игроки, версия, режим защиты и адреса", true),
    RustAction("playerlist", "Данные игроков", "SteamID, ping, время сессии и здоровье", true),
    RustAction("server.fps", "FPS сервера", "Скорость работы серверной симуляции", true),
    RustAction("banlistex", "Список банов", "Заблокированные игроки и причины", true),
    RustAction("chat.tail 30", "Последние сообщения", "До 30 сообщений из игрового чата", true),
    RustAction("mutelist", "Блокировки чата", "Кому запрещено писать в чат", true),
    RustAction("server.seed", "Seed карты", "Число, по которому создан мир", true),
    RustAction("server.worldsize", "Размер карты", "Размер текущего мира", true),
)

/**
 * Unlike the read list, these leave the fourth parameter at its default and set inputLabel where
 * the command takes an argument.
 */
internal val rustManageCommands = listOf(
    RustAction(
        "server.save",
        "Сохранить мир",
        "Записать текущее состояние на диск",
    ),
    RustAction(
        "say",
        "Объявление игрокам",
        "Отправить сообщение от имени сервера",
        inputLabel = "Текст объявления",
    ),
    RustAction(
        "unban",
        "Снять бан",
        "Разрешить игроку снова подключаться",
        inputLabel = "SteamID игрока",
    ),
    RustAction(
        "server.maxplayers",
        "Лимит игроков",
        "Изменить число слотов до перезапуска. Панель может восстановить своё значение.",
        inputLabel = "Количество слотов",
    ),
    RustAction(
        "env.time",
        "Время в игре",
        "Установить время суток в текущем мире",
        inputLabel = "Час от 0 до 23,99",
        defaultInput = "12",
    ),
    RustAction(
        "restart",
        "Перезапуск через 5 минут",
        "Игроки увидят отсчёт. Повторный запуск зависит от Pterodactyl или другого менеджера процессов.",
    ),
    RustAction(
        "quit",
        "Остановить сервер",
        "Все игроки будут отключены. Для запуска понадобится Pterodactyl или доступ к машине.",
    ),
)

/**
 * Shows the two largest units and truncates the rest, e.g. 90061 gives "1 д 1 ч" and 3725 gives "1
 * ч 2 мин".
 */
fun rustDuration(seconds: Long) =
    if (seconds >= 86_400) "${seconds / 86400} д ${(seconds % 86400) / 3600} ч"
    else if (seconds >= 3600) "${seconds / 3600} ч ${(seconds % 3600) / 60} мин"
    else if (seconds >= 60) "${seconds / 60} мин ${seconds % 60} с"
    else "$seconds с"

internal fun parseRustPlayers(raw: String): List<GamePlayer> {
    // Using the first '[' and the last ']' skips any text the server prints around the array.
    val start = raw.indexOf('[')
    val end = raw.lastIndexOf(']')
    if (start < 0 || end <= start) throw IllegalArgumentException("Сервер не вернул список игроков. Предыдущие данные сохранены.")
    // Malformed JSON between the brackets still throws from JSONArray.
    val array = JSONArray(raw.substring(start, end + 1))
    return (0 until array.length()).map { index ->
        val player = array.getJSONObject(index)
        // A missing or negative value becomes 0.
        val connectedSeconds = player.optLong("ConnectedSeconds", 0).coerceAtLeast(0)
        // Each field tries the capitalised key, then the lower-camel one, so ping falls back to -1
        // and the name to a 1-based "Игрок N".
        GamePlayer(
            id = player.optString("SteamID", player.optString("steamid")),
            name = player.optString("DisplayName", player.optString("displayName", "Игрок ${index + 1}")),
            ping = player.optInt("Ping", player.optInt("ping", -1)),
            connected = rustDuration(connectedSeconds),
            connectedSeconds = connectedSeconds,
            health = player.optDouble("Health", Double.NaN).takeIf { it.isFinite() },
        )
    }
}

// Wraps a value in quotes for RCON, rejecting characters that could split or inject commands.
fun rustQuote(value: String): String {
    require(value.none { it == '\n' || it == '\r' || it == ';' || it < ' ' }) {
        "Уберите переносы строк, управляющие символы и точку с запятой"
    }
    require(value.length <= 500) { "Не больше 500 символов" }
    // Backslashes are escaped before quotes so the added quote escapes are not doubled, e.g. a"b
    // becomes "a\"b".
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}

fun String.rustPlayerId(): String {
    // matches needs the whole string to be exactly 17 digits, and the receiver is returned
    // unchanged.
    require(Regex("[0-9]{17}").matches(this)) { "SteamID должен содержать 17 цифр" }
    return this
}

// The password is stored after the first line break of the credential.
fun redactRustText(text: String, credential: String?): String {
    // A null credential or one without a line break yields an empty password, leaving the text
    // untouched.
    val password = credential?.substringAfter('\n', "") ?: ""
    return if (password.isNotEmpty()) text.replace(password, "••••") else text
}

/**
 * Case-insensitive substring match, so "server.Token" or "rcon.password x" both count.
 */
fun rustSensitiveCommand(command: String) =
    Regex("password|passwd|token|secret|rcon\\.", RegexOption.IGNORE_CASE).containsMatchIn(command)
