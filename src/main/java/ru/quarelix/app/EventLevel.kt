/*
 * Event severities, declared from most to least severe.
 */
package ru.quarelix.app

internal enum class EventLevel { Critical, Warning, Info }
