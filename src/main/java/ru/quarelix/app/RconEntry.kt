package ru.quarelix.app

/**
 * Private at top level, so only this file can see it; equality compares all five fields.
 */
private data class RconEntry(val time: Long, val title: String, val command: String, val response: String, val error: Boolean)
