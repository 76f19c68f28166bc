package ru.quarelix.app

/**
 * Persisted by name in AppPreferences; title holds the Russian label of the Settings tab.
 */
internal enum class ThemeMode(val title: String) {
    System("Как в системе"), Light("Светлая"), Dark("Тёмная")
}
