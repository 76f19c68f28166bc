/*
 * Stores MonitorSettings in the private "app_settings" shared preferences. load builds a settings
 * object from the stored values and uses a default for each missing key. save writes every field
 * back under the same key names. load and save must use identical keys, or a saved value falls
 * back to its default on the next load.
 */
package ru.quarelix.app

import android.content.Context
import androidx.core.content.edit

internal class AppPreferences(context: Context) {
    private val preferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * A key that was never written returns its default; a fresh install gives a 5-minute refresh,
     * thresholds of 90 for disk, 85 for memory, 75 for swap and 90 for game capacity, and every
     * event plus background monitoring enabled.
     */
    fun load(): MonitorSettings = MonitorSettings(
        theme = runCatching {
            // An unknown or renamed theme name makes valueOf throw; runCatching turns any such
            // failure into ThemeMode.System.
            ThemeMode.valueOf(preferences.getString("theme", ThemeMode.System.name)!!)
        }.getOrDefault(ThemeMode.System),
        refreshMinutes = preferences.getInt("refreshMinutes", 5),
        offlineEvent = preferences.getBoolean("offlineEvent", true),
        diskEvent = preferences.getBoolean("diskEvent", true),
        diskThreshold = preferences.getInt("diskThreshold", 90),
        memoryEvent = preferences.getBoolean("memoryEvent", true),
        memoryThreshold = preferences.getInt("memoryThreshold", 85),
        swapEvent = preferences.getBoolean("swapEvent", true),
        swapThreshold = preferences.getInt("swapThreshold", 75),
        stoppedGuestEvent = preferences.getBoolean("stoppedGuestEvent", true),
        gameCapacityEvent = preferences.getBoolean("gameCapacityEvent", true),
        gameCapacityThreshold = preferences.getInt("gameCapacityThreshold", 90),
        backgroundMonitoring = preferences.getBoolean("backgroundMonitoring", true)
    )

    fun save(settings: MonitorSettings) {
        // The core-ktx edit block writes all fields in one batch and applies it asynchronously.
        preferences.edit {
            putString("theme", settings.theme.name)
            putInt("refreshMinutes", settings.refreshMinutes)
            putBoolean("offlineEvent", settings.offlineEvent)
            putBoolean("diskEvent", settings.diskEvent)
            putInt("diskThreshold", settings.diskThreshold)
            putBoolean("memoryEvent", settings.memoryEvent)
            putInt("memoryThreshold", settings.memoryThreshold)
            putBoolean("swapEvent", settings.swapEvent)
            putInt("swapThreshold", settings.swapThreshold)
            putBoolean("stoppedGuestEvent", settings.stoppedGuestEvent)
            putBoolean("gameCapacityEvent", settings.gameCapacityEvent)
            putInt("gameCapacityThreshold", settings.gameCapacityThreshold)
            putBoolean("backgroundMonitoring", settings.backgroundMonitoring)
        }
    }
}
