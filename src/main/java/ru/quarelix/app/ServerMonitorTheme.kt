package ru.quarelix.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Material 3 with the light or dark colour scheme; System follows the device setting.
 */
@Composable
internal fun ServerMonitorTheme(theme: ThemeMode, content: @Composable () -> Unit) {
    val dark = theme == ThemeMode.Dark || (theme == ThemeMode.System && isSystemInDarkTheme())
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme(), content = content)
}
