package ru.quarelix.app

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.RustRconStandIn

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    @get:Rule(order = 0) val device = TestDevice()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val rcon = RustRconStandIn("cloud pass").start().apply { addPlayer("76561198000000001", "Alice") }
    private val hub get() = TestDevice.vmHub

    @After fun stop() = rcon.stop()

    @Test fun aPollSyncsAndRegistersAgainAfter401() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val cloud = CloudMetricsClient(context)
        val server = Server(
            id = UUID.randomUUID().toString(), name = "Облако", subtitle = "Rust · WebRCON ${rcon.address}", online = false,
            cpu = 0, memory = 0, disk = 0, uptime = "Ожидает обновления", url = rcon.address, token = "\ncloud pass",
            kind = ServerKind.RustRcon, awaitingCheck = true,
        )
        val (synced, error) = runBlocking { pollRustServer(server, cloud) }
        assertEquals(null, error)
        val kept = hub.observations(server.id).single()
        assertEquals(1, kept.getJSONObject("details").getJSONObject("rust").getInt("players"))
        assertEquals(listOf(OnlineSample(synced.updatedAt, 1)), synced.onlineHistory)
        assertEquals(listOf(synced.updatedAt to 1), synced.rustHistory.map { it.time to it.players })
        assertTrue(CloudMetricsClient.lastSuccessfulSync(context) > 0)

        val registrations = hub.registrations
        hub.forgetTokens()
        runBlocking { pollRustServer(synced, cloud) }
        assertEquals(registrations + 1, hub.registrations)
        assertEquals(2, hub.observations(server.id).size)
    }

    @Test fun pairsAndUnlinksTheCollector() {
        compose.addServer("Сборщик Rust", rcon.address, "cloud pass")
        compose.waitFor("Игроки: 1/100")
        compose.onNodeWithText("Сборщик Rust").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Привязать сборщик") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Привязать сборщик").performScrollTo().performClick()

        compose.onNodeWithText("Код привязки").performTextInput("WRONG-CODE-0123456789")
        compose.onNodeWithText("Привязать").performClick()
        compose.waitFor("Код неверный, уже использован или истёк")
        compose.onNodeWithText("Код привязки").performTextReplacement(hub.pairCode)
        compose.onNodeWithText("Привязать").performClick()
        compose.waitFor("Показать детали")
        compose.onNodeWithText("Работает · Rust ответил", substring = true).assertExists()

        compose.onNodeWithText("Показать детали").performScrollTo().performClick()
        compose.onNodeWithText("vmhub-collector · интервал 60 с").assertExists()
        compose.onNodeWithText("Отвязать сборщик").performScrollTo().performClick()
        compose.onNodeWithText("Отвязать").performClick()
        compose.waitFor("Привязать сборщик")
        compose.onNodeWithText("Привяжите сборщик", substring = true).assertExists()
    }
}
