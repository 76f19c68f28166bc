/*
 * Hosts the Compose UI. Settings are loaded from AppPreferences and held as Compose state. Each
 * change from ServerMonitorScreen updates that state and is also persisted. The resolved dark flag
 * drives both the theme and the system bar icons. On API 33 and later the activity requests
 * notification permission after setting content.
 */
package ru.quarelix.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val preferences = remember { AppPreferences(applicationContext) }
            // remember keeps the loaded settings across recompositions, so preferences are read on
            // first composition rather than on each redraw.
            var settings by remember { mutableStateOf(preferences.load()) }
            val systemDark = isSystemInDarkTheme()
            // Forced Dark wins, and System follows the device; Light ignores the device setting.
            val darkTheme = settings.theme == ThemeMode.Dark ||
                (settings.theme == ThemeMode.System && systemDark)
            // SideEffect runs after each successful recomposition, so the bar icons follow theme
            // changes and the light-appearance bars are used only when the theme is not dark.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }
            ServerMonitorTheme(settings.theme) {
                Scaffold(
                    containerColor = MaterialTheme.colorScheme.background,
                    contentWindowInsets = WindowInsets(0)
                ) { padding ->
                    Surface(modifier = Modifier.fillMaxSize().padding(padding)) {
                        ServerMonitorScreen(
                            settings = settings,
                            onSettingsChange = {
                                settings = it
                                preferences.save(it)
                            }
                        )
                    }
                }
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1001
            )
        }
    }
}
