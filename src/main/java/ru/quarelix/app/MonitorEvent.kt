package ru.quarelix.app

/**
 * Visible in the whole module; equality compares all four fields.
 */
internal data class MonitorEvent(val level: EventLevel, val title: String, val details: String, val server: String)
