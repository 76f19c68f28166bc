/*
 * Main screen tabs, each carrying its Russian display title.
 */
package ru.quarelix.app

internal enum class MainTab(val title: String) {
    Servers("Серверы"), Events("События"), Settings("Настройки")
}
