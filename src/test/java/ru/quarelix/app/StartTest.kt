/*
 * Launches MainActivity under Robolectric with native graphics and checks the first screen: the
 * notification permission request, that each tab can be selected, and the Servers tab's add
 * button. It then saves a PNG of the window.
 */
package ru.quarelix.app

import android.Manifest
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule(order = 0) val device = TestDevice()
    /**
     * Order 1 puts this rule inside TestDevice, so the key store, the VMHub URL and the network
     * are set before the activity launches.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsWithTabsAndAsksForNotifications() {
        // single() also fails if the last request asked for more than one permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        MainTab.entries.forEach { tab ->
            compose.onNodeWithText(tab.title).performClick()
            compose.onNodeWithText(tab.title).assertIsSelected()
        }
        compose.onNodeWithText("Фоновый мониторинг").assertExists()
        compose.onNodeWithText(MainTab.Servers.title).performClick()
        compose.onNodeWithText("Добавить сервер").assertExists()
        // The README's start command: a picture of the started screen under target/.
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        // PixelCopy answers through the main looper's handler. Idling that looper runs the copy,
        // so the bitmap is filled before it is compressed.
        shadowOf(Looper.getMainLooper()).idle()
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
