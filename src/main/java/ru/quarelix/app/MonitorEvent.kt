package ru.quarelix.app

/**
 * Private at top level, so only this file can see it; equality compares all four fields.
 */
private data class MonitorEvent(val level: EventLevel, val title: String, val details: String, val server: String)
