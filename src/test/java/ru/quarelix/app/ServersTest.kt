package ru.quarelix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.RustRconStandIn

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @get:Rule(order = 0) val device = TestDevice()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val rcon = RustRconStandIn("s3cret pass").start()

    @Before fun players() {
        rcon.addPlayer("76561198000000001", "Alice")
        rcon.addPlayer("76561198000000002", "Bob")
    }

    @After fun stop() = rcon.stop()

    @Test fun addsPollsAndKeepsARustServer() {
        compose.addServer("Мой Rust", "127.0.0.1", "s3cret pass")
        compose.onNodeWithText("Укажите адрес", substring = true).assertExists()
        compose.onNodeWithText("Отмена").performClick()
        compose.addServer("Мой Rust", rcon.address, "s3cret pass")
        compose.waitFor("Игроки: 2/100")
        compose.onNodeWithText(MonitorState.CURRENT.label).assertExists()

        rcon.removePlayer("76561198000000002")
        compose.onNodeWithText("Обновить").performClick()
        compose.waitFor("Игроки: 1/100")
        val server = ServerConnectionStore(compose.activity).load().single()
        assertEquals(listOf("Alice" to true, "Bob" to true, "Bob" to false), server.playerActivity.map { it.name to it.joined })
        assert(server.token == "\ns3cret pass" && server.url == rcon.address && server.rustHistory.size == 2)
        assert("s3cret" !in compose.activity.getSharedPreferences("server_connections", 0).getString("servers", "")!!)

        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Мой Rust").assertExists()
        compose.waitFor(MonitorState.CURRENT.label)
    }

    @Test fun showsWhyAPollFailed() {
        compose.addServer("Чужой", rcon.address, "wrong")
        compose.waitFor("WebRCON отклонил подключение")
        compose.onNodeWithText(MonitorState.FAILED.label).assertExists()

        compose.onNodeWithText("Удалить").performClick()
        compose.addServer("Мой Rust", rcon.address, "s3cret pass")
        compose.waitFor("Игроки: 2/100")
        rcon.stop()
        compose.onNodeWithText("Обновить").performClick()
        compose.waitFor(MonitorState.FAILED.label)
        compose.onNodeWithText("Connection refused", substring = true).assertExists()
        compose.onNodeWithText("Игроки: 2/100", substring = true).assertExists()
    }

    @Test fun opensAPageAndRunsRconCommands() {
        compose.addServer("Мой Rust", rcon.address, "s3cret pass")
        compose.waitFor("Игроки: 2/100")
        compose.onNodeWithText("Мой Rust").performClick()
        compose.onNodeWithText("Замеров: 1", substring = true).assertExists()
        // performScrollTo moves only the nearest scroll parent: the page is scrolled by a row's neighbour.
        compose.onNodeWithText("Управление").performScrollTo()
        compose.onNodeWithText("Полная статистика").performClick()
        compose.waitFor("\"Hostname\"")
        compose.onNodeWithText("serverinfo").assertExists()

        compose.onNodeWithText("Своя команда").performScrollTo().performTextInput("rcon.password x")
        compose.onNodeWithText("Выполнить").performClick()
        compose.onNodeWithText("Команда может раскрыть пароль", substring = true).assertExists()
        compose.onNodeWithText("Alice").performScrollTo()
        compose.onAllNodesWithText("Выгнать")[0].performClick()
        compose.onNodeWithText("Причина").performTextInput("afk")
        compose.onAllNodesWithText("Выполнить")[1].performClick()
        compose.waitFor("Kicked: Alice")
        compose.onNodeWithText("kick 76561198000000001 \"afk\"").assertExists()
        compose.waitFor("Игроки: 1")
        assert(rcon.received.none { it.startsWith("rcon.") })
    }
}
