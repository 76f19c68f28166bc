/*
 * Builds per-server Rust history samples and derives chart, summary and warning data from them.
 * Samples come from live server state, stored online history, saved JSON or cloud items. All of
 * these routes pass through mergeRustHistory, which keeps only a time window, keeps one sample per
 * timestamp, sorts them and caps how many remain. Chart code then splits the merged list into
 * gap-free segments, picks axis ranges and formats numbers with Russian grouping. rustConcerns
 * turns the monitor state and the latest readings into warning cards.
 */
package ru.quarelix.app

import java.util.Locale
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One week in milliseconds, 604,800,000.
 */
const val RUST_HISTORY_AGE = 7L * 24 * 60 * 60_000
const val RUST_HISTORY_LIMIT = 4_000

fun rustPercentile(values: List<Int>, percentile: Double): Int? {
    val sorted = values.filter { it >= 0 }.sorted()
    if (sorted.isEmpty()) return null
    // Nearest-rank percentile: with 20 values and 0.95, ceil(19.0) − 1 gives index 18, the 19th
    // smallest. A percentile of 0 gives index −1, which is clamped to 0. Negative pings are
    // dropped as missing.
    return sorted[(ceil(percentile.coerceIn(0.0, 1.0) * sorted.size).toInt() - 1).coerceIn(sorted.indices)]
}

fun rustSample(server: Server): RustSample {
    // An offline sample carries only its timestamp; every metric keeps its default.
    if (!server.online) return RustSample(server.updatedAt, online = false)
    val latencies = server.players.map { it.ping }.filter { it >= 0 }
    return RustSample(
        time = server.updatedAt,
        online = true,
        players = server.playersOnline,
        slots = server.playersMax,
        queued = server.queuedPlayers,
        joining = server.joiningPlayers,
        fps = server.rustInfo?.fps,
        memoryMb = server.rustInfo?.memoryMb,
        entities = server.rustInfo?.entities,
        latencyMs = server.latencyMs,
        averagePing = latencies.takeIf(List<Int>::isNotEmpty)?.average(),
        p95Ping = rustPercentile(latencies, 0.95),
        uptime = server.rustInfo?.uptime,
    )
}

// Keeps samples from the last week (allowing a few minutes of clock skew), one per timestamp, oldest first.
fun mergeRustHistory(histories: Array<List<RustSample>>, now: Long = System.currentTimeMillis()): List<RustSample> =
    histories.flatMap { it }
        .filter { it.time in (now - RUST_HISTORY_AGE)..(now + 5 * 60_000) }
        .associateBy(RustSample::time)
        .values
        .sortedBy(RustSample::time)
        .takeLast(RUST_HISTORY_LIMIT)

/**
 * associateBy keeps the last sample for a repeated timestamp, so the live sample overrides stored
 * rustHistory, which in turn overrides onlineHistory at the same time.
 */
fun rustObservedHistory(server: Server): List<RustSample> = mergeRustHistory(
    arrayOf(
        server.onlineHistory.map { RustSample(it.timestamp, true, it.players) },
        server.rustHistory,
        if (server.online && server.updatedAt > 0) listOf(rustSample(server)) else emptyList(),
    )
)

/**
 * The failure time is both the new sample's timestamp and the anchor of the retention window.
 */
fun recordRustFailure(server: Server, time: Long = System.currentTimeMillis()): Server =
    server.copy(online = false, rustHistory = mergeRustHistory(arrayOf(server.rustHistory, listOf(RustSample(time, online = false))), time))

@Throws(JSONException::class)
fun encodeRustHistory(samples: List<RustSample>): JSONArray = JSONArray().also { array ->
    samples.forEach { array.put(it.json()) }
}

/**
 * Entries that are not objects, or that RustSample.parse rejects, are skipped. Merging against the
 * current time also drops samples older than a week.
 */
fun decodeRustHistory(array: JSONArray): List<RustSample> =
    List(array.length()) { index -> array.optJSONObject(index)?.let(RustSample::parse) }
        .filterNotNull()
        .let { mergeRustHistory(arrayOf(it)) }

fun rustCloudSample(item: JSONObject): RustSample? =
    item.optJSONObject("rust")
        ?.let(RustSample::parse)
        ?: item.optLong("recorded_at").takeIf { it > 0 }?.let { time ->
            val online = item.optInt("online", 1) != 0
            RustSample(
                time = time,
                online = online,
                players = item.optInt("players_online").takeIf { online && item.has("players_online") }?.coerceAtLeast(0),
            )
        }

fun rustSummary(samples: List<RustSample>, metric: RustMetric): RustMetricSummary? {
    val values = samples.mapNotNull(metric::value)
    if (values.isEmpty()) return null
    // Samples without this metric are skipped. The change is last minus first in list order.
    return RustMetricSummary(values.size, values.min(), values.average(), values.max(), values.last() - values.first())
}

// Largest gap between samples still drawn as one line: three median intervals, within 2..30 minutes.
fun rustGapLimit(samples: List<RustSample>): Long {
    val intervals = samples.zipWithNext { a, b -> b.time - a.time }.filter { it > 0 }.sorted()
    // Takes the lower median for even counts: intervals of 60 s, 60 s and 120 s give 60 s, so the
    // limit is 180 s. With no positive intervals the 30 s default gives 90 s, which is raised to
    // 120 s.
    val scheduled = intervals.getOrNull((intervals.size - 1).coerceAtLeast(0) / 2) ?: 30_000L
    return (scheduled * 3).coerceIn(120_000L, 30 * 60_000L)
}

fun rustSegments(samples: List<RustSample>, metric: RustMetric): List<List<RustSample>> {
    val limit = rustGapLimit(samples)
    val result = mutableListOf<MutableList<RustSample>>()
    var current: MutableList<RustSample>? = null
    for (sample in samples) {
        // A sample without a value ends the current segment and is left out, so no line is drawn
        // across it.
        if (metric.value(sample) == null) current = null
        else if (current == null || sample.time - current.last().time > limit) {
            current = mutableListOf()
            result += current
        }
        current?.add(sample)
    }
    return result
}

fun rustChartRange(samples: List<RustSample>, metric: RustMetric, fromZero: Boolean = false): RustChartRange {
    val values = samples.mapNotNull(metric::value)
    val min = values.minOrNull() ?: return RustChartRange(0.0, 1.0)
    val max = values.maxOrNull() ?: min
    // Padding is 12% of the span and at least 1. For FPS values from 40 to 60 it is 2.4, giving a
    // 37.6–62.4 range. A single value of 50 gives 49–51.
    val padding = ((max - min) * 0.12).coerceAtLeast(1.0)
    val floor = if (!fromZero && metric in listOf(RustMetric.FPS, RustMetric.MEMORY, RustMetric.ENTITIES)) {
        (min - padding).coerceAtLeast(0.0)
    } else 0.0
    // Keeps the axis at least one unit tall even when the floor is 0.
    return RustChartRange(floor, (max + padding).coerceAtLeast(floor + 1.0))
}

fun rustMetricNumber(metric: RustMetric, value: Double?, average: Boolean = false): String =
    value?.takeIf(Double::isFinite)?.let {
        // Shows one decimal for averages or fractional FPS and none otherwise. Null or non-finite
        // values show a dash.
        String.format(Locale.forLanguageTag("ru-RU"), "%,.${if (average || metric == RustMetric.FPS && it % 1.0 != 0.0) 1 else 0}f", it)
    } ?: "—"

/**
 * Any state other than CURRENT yields a single explanatory card and skips the metric checks.
 */
fun rustConcerns(server: Server, now: Long, connected: Boolean): List<RustConcern> = when (monitorState(server, connected, now, 120_000)) {
    MonitorState.NO_NETWORK -> listOf(RustConcern("Проверки приостановлены", "Нет интернета на телефоне. Данные сохранены; состояние Rust сейчас неизвестно."))
    MonitorState.WAITING, MonitorState.STALE -> listOf(RustConcern("Нужен свежий замер", "Показатели ниже сохранены ранее. Обновите данные перед оценкой нагрузки."))
    MonitorState.FAILED -> listOf(RustConcern("RCON не ответил", "Проверьте адрес, порт и пароль. Сам игровой сервер может продолжать работать."))
    MonitorState.CURRENT -> buildList {
        if (server.rustInfo?.restarting == true) add(RustConcern("Сервер перезапускается", "Rust сообщил о перезапуске. Подключения могут временно прерваться."))
        if (server.queuedPlayers > 0) add(RustConcern("Игроки ждут входа: ${server.queuedPlayers}", "Проверьте лимит и резерв слотов.", RustMetric.QUEUE))
        // A missing FPS reading counts as Double.MAX_VALUE, so no warning is raised.
        if ((server.rustInfo?.fps ?: Double.MAX_VALUE) < 30) add(RustConcern("Низкий FPS симуляции", "Последний замер ниже 30 FPS. Это ориентир для проверки, не диагноз причины лагов.", RustMetric.FPS))
        val highLatency = server.players.count { it.ping > 150 }
        if (highLatency > 0) add(RustConcern("Высокий ping у $highLatency игроков", "Выше 150 мс. Причина может быть на стороне игрока или маршрута.", RustMetric.PING))
    }
}

fun rustActivityBins(events: List<PlayerActivity>, start: Long, end: Long, count: Int = 12): List<RustActivityBin> {
    require(end > start && count > 0)
    val bins = MutableList(count) { intArrayOf(0, 0) }
    events.filter { it.timestamp in start..end }.forEach { event ->
        val index = (((event.timestamp - start).toDouble() / (end - start)) * count).toInt().coerceIn(0, count - 1)
        bins[index][if (event.joined) 0 else 1]++
    }
    return bins.mapIndexed { index, values ->
        RustActivityBin(start + ((end - start) * index / count), values[0], values[1])
    }
}
