package ru.quarelix.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreStub
import stubs.VmHubStandIn

/**
 * Sets up, before the app starts, what the device and the cloud give it: the key store stand-in,
 * a network with internet, and the VMHub stand-in that vmhub.api.url points the client at.
 */
class TestDevice : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStub.install()
        System.setProperty("vmhub.api.url", vmHub.url)
        val manager = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, internet)
    }

    companion object {
        val vmHub: VmHubStandIn by lazy { VmHubStandIn().start() }
    }
}

// Adds a Rust server through the Servers tab's dialog, as a user does.
fun ComposeTestRule.addServer(name: String, address: String, password: String) {
    onNodeWithText("Добавить сервер").performClick()
    onNodeWithText("Название").performTextInput(name)
    onNodeWithText("Адрес WebRCON (хост:порт)").performTextInput(address)
    onNodeWithText("Пароль RCON").performTextInput(password)
    onNodeWithText("Добавить").performClick()
}

fun ComposeTestRule.waitFor(text: String) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
