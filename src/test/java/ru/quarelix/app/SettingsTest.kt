package ru.quarelix.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val device = TestDevice()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test fun changesAreSavedAndReadOnTheNextStart() {
        compose.onNodeWithText(MainTab.Settings.title).performClick()
        compose.onNodeWithText(ThemeMode.Dark.title).performClick()
        compose.waitForIdle()
        val window = compose.activity.window
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)

        field("Интервал обновления, мин").performTextReplacement("0")
        compose.onNodeWithText("Не меньше 1 минуты").assertExists()
        field("Интервал обновления, мин").performTextReplacement("7")
        field("Порог диска, %").performTextReplacement("150")
        compose.onNodeWithText("Введите число от 1 до 100").assertExists()
        field("Порог диска, %").performTextReplacement("80")
        compose.onNodeWithText("Swap").performScrollTo()
        compose.onAllNodes(isToggleable())[3].performClick()

        compose.activityRule.scenario.recreate()
        assertEquals(
            MonitorSettings(theme = ThemeMode.Dark, refreshMinutes = 7, diskThreshold = 80, swapEvent = false),
            AppPreferences(compose.activity).load(),
        )
        compose.onNodeWithText(MainTab.Settings.title).performClick()
        field("Интервал обновления, мин").assertExists().assert(hasText("7"))
        compose.onNodeWithText("Введите число от 1 до 100").assertDoesNotExist()
    }
}
