package ru.quarelix.app

/**
 * Visible in the whole module; equality compares all five fields.
 */
internal data class RconEntry(val time: Long, val title: String, val command: String, val response: String, val error: Boolean)
