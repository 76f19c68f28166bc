package ru.quarelix.app

import org.junit.Assert.assertEquals
import org.junit.Test

class MonitorRulesTest {
    private val guest = GuestInfo(101, "db", "lxc", "pve", "stopped", 0, 1, 0, 0, 0, 0, 0)
    private val server = Server(
        "1", "Узел", "", online = true, cpu = 0, memory = 85, disk = 90, uptime = "", kind = ServerKind.RustRcon,
        swapUsed = 75, swapTotal = 100, playersOnline = 90, playersMax = 100, guests = listOf(guest, guest.copy(status = "running")),
    )

    @Test fun eventsFollowSwitchesAndThresholds() {
        val settings = MonitorSettings()
        val offline = server.copy(name = "Лежит", online = false, memory = 0, disk = 0, swapUsed = 0, guests = emptyList())
        assertEquals(
            listOf("Лежит: Сервер не отвечает", "Узел: Диск почти заполнен", "Узел: Мало памяти", "Узел: Активно используется swap", "Узел: Гость остановлен: db", "Узел: Сервер почти заполнен"),
            monitorEvents(listOf(server, offline), settings).map { "${it.server}: ${it.title}" },
        )
        assertEquals(EventLevel.Critical, monitorEvents(listOf(server, offline), settings).first().level)
        val below = server.copy(memory = 84, disk = 89, swapUsed = 74, playersOnline = 89, guests = emptyList())
        assertEquals(emptyList<MonitorEvent>(), monitorEvents(listOf(below, offline.copy(awaitingCheck = true)), settings))
        val off = MonitorSettings(offlineEvent = false, diskEvent = false, memoryEvent = false, swapEvent = false, stoppedGuestEvent = false, gameCapacityEvent = false)
        assertEquals(emptyList<MonitorEvent>(), monitorEvents(listOf(server, offline), off))
    }

    @Test fun stateAndAgeFollowTheLastCheck() {
        val now = 1_000_000_000_000L
        val checked = server.copy(updatedAt = now - 60_000)
        assertEquals(MonitorState.NO_NETWORK, monitorState(checked.copy(awaitingCheck = true), false, now, 120_000))
        assertEquals(MonitorState.WAITING, monitorState(checked.copy(awaitingCheck = true, online = false), true, now, 120_000))
        assertEquals(MonitorState.FAILED, monitorState(checked.copy(online = false), true, now, 120_000))
        assertEquals(MonitorState.STALE, monitorState(checked, true, now, 59_999))
        assertEquals(MonitorState.CURRENT, monitorState(checked, true, now, 60_000))
        assertEquals(listOf("никогда", "только что", "1 мин назад", "2 ч назад", "3 д назад"),
            listOf(0L, now - 59_000, now - 60_000, now - 7_200_000, now - 3 * 86_400_000L).map { measurementAge(it, now) })
    }
}
