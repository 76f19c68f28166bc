/*
 * Holds the monitor's preferences as one immutable value with a default for every field, so
 * changing any setting means building a new instance, for example through copy().
 */
package ru.quarelix.app

internal data class MonitorSettings(
    val theme: ThemeMode = ThemeMode.System,
    val refreshMinutes: Int = 5,
    val offlineEvent: Boolean = true,
    val diskEvent: Boolean = true,
    val diskThreshold: Int = 90,
    val memoryEvent: Boolean = true,
    val memoryThreshold: Int = 85,
    val swapEvent: Boolean = true,
    val swapThreshold: Int = 75,
    val stoppedGuestEvent: Boolean = true,
    val gameCapacityEvent: Boolean = true,
    val gameCapacityThreshold: Int = 90,
    val backgroundMonitoring: Boolean = true,
)
