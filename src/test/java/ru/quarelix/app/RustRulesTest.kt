package ru.quarelix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RustRulesTest {
    private val now = System.currentTimeMillis()

    @Test fun readsAddressesRepliesAndPlayers() {
        assertEquals(HostPort("::1", 28016), parseHostPort("[::1]:28016"))
        assertEquals("[::1]:28016", parseHostPort(" [::1]:28016 ").toString())
        assertEquals(HostPort("rust.example", 1), parseHostPort("rust.example:1"))
        listOf("rust.example", "rust.example:0", "rust.example:65536", "[::1]", ":28016", "host:port").forEach { assertNull(it, parseHostPort(it)) }

        val info = RustServerInfo.parse("noise {\"Hostname\":\"H\",\"Players\":3,\"MaxPlayers\":50,\"Framerate\":-1,\"Uptime\":90061,\"Protocol\":\"2590\"} tail")!!
        assertEquals(listOf(3, 50), listOf(info.players, info.maxPlayers))
        assertNull(info.fps)
        assertEquals("2590", info.version)
        assertEquals("1 д 1 ч", rustDuration(info.uptime!!))
        assertNull(RustServerInfo.parse("{\"Players\":3}"))

        val players = parseRustPlayers("[{\"SteamID\":\"76561198000000001\",\"DisplayName\":\"A\",\"Ping\":20,\"ConnectedSeconds\":-5,\"Health\":55.5}]")
        assertEquals(GamePlayer("76561198000000001", "A", 20, "0 с", 0, 55.5), players.single())
        assertThrows(IllegalArgumentException::class.java) { parseRustPlayers("No players") }
    }

    @Test fun mergesHistoryByTimeWithinAWeek() {
        val old = RustSample(now - RUST_HISTORY_AGE - 1, true, 1)
        val stored = RustSample(now - 60_000, true, 2)
        val live = RustSample(now - 60_000, true, 3)
        val merged = mergeRustHistory(arrayOf(listOf(RustSample(now, false), old, stored), listOf(live)), now)
        assertEquals(listOf(live, RustSample(now, false)), merged)
        val failed = recordRustFailure(Server("1", "R", "", true, 0, 0, 0, "", rustHistory = listOf(stored)), now)
        assertEquals(listOf(stored, RustSample(now, false)), failed.rustHistory)
        assertEquals(false, failed.online)
        assertEquals(failed.rustHistory, decodeRustHistory(encodeRustHistory(failed.rustHistory)))
    }

    @Test fun statisticsBreakOnGapsAndMissingValues() {
        val samples = listOf(0L, 60_000L, 120_000L, 900_000L, 960_000L).map { RustSample(now + it, true, players = 10 + (it / 60_000).toInt()) } +
            RustSample(now + 1_020_000, false) + RustSample(now + 1_080_000, true, players = 40)
        assertEquals(listOf(3, 2, 1), rustSegments(samples, RustMetric.PLAYERS).map { it.size })
        assertEquals(RustMetricSummary(6, 10.0, (10 + 11 + 12 + 25 + 26 + 40) / 6.0, 40.0, 30.0), rustSummary(samples, RustMetric.PLAYERS))
        assertNull(rustSummary(samples, RustMetric.FPS))
        assertEquals(RustChartRange(0.0, 1.0), rustChartRange(emptyList(), RustMetric.FPS))
        assertEquals(RustChartRange(99.0, 101.0), rustChartRange(listOf(RustSample(now, true, fps = 100.0)), RustMetric.FPS))
        assertEquals("1 234,5", rustMetricNumber(RustMetric.PLAYERS, 1234.5, average = true).replace('\u00a0', ' '))
        assertEquals(95, rustPercentile((1..100).toList(), 0.95))

        val activity = listOf(PlayerActivity(now, "A", true), PlayerActivity(now + 3_599_999, "A", false), PlayerActivity(now + 7_200_000, "B", true))
        assertEquals(listOf(RustActivityBin(now, 1, 1), RustActivityBin(now + 3_600_000, 1, 0)), rustActivityBins(activity, now, now + 7_200_000, 2))
    }

    @Test fun buildsOnlySafeCommands() {
        val player = GamePlayer("76561198000000001", "Bad \"Guy\"")
        assertEquals("env.time 13.5", RustAction("env.time", "", "").command("13,5"))
        assertEquals("kick 76561198000000001 \"Отключён администратором\"", RustAction("kick", "", "", player = player).command(" "))
        assertEquals("banid 76561198000000001 \"Bad \\\"Guy\\\"\" \"cheat\"", RustAction("banid", "", "", player = player).command("cheat"))
        assertEquals("server.save", RustAction("server.save", "", "").command("ignored"))
        listOf("env.time" to "24", "server.maxplayers" to "0", "say" to "a;quit", "unban" to "7656119800000000", "custom" to "say a\nquit").forEach { (key, input) ->
            assertTrue(key, runCatching { RustAction(key, "", "").command(input) }.exceptionOrNull()?.message?.isNotBlank() == true)
        }
        assertTrue(rustSensitiveCommand("RCON.PASSWORD x"))
        assertEquals("pw ••••", redactRustText("pw hunter2", "\nhunter2"))
        assertEquals("pw hunter2", redactRustText("pw hunter2", "hunter2"))
    }
}
