package ru.quarelix.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun RustServerPage(server: Server, onBack: () -> Unit, onRefresh: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val connected = phoneInternet()
    val now = monitorClock()
    val samples = remember(server) { rustObservedHistory(server) }
    var metric by remember { mutableStateOf(RustMetric.PLAYERS) }
    val log = remember(server.id) { mutableStateListOf<RconEntry>() }
    var busy by remember { mutableStateOf(false) }
    // The action whose dialog is open, its input and its validation message.
    var dialog by remember { mutableStateOf<RustAction?>(null) }
    var input by remember { mutableStateOf("") }
    var dialogError by remember { mutableStateOf<String?>(null) }
    var custom by remember { mutableStateOf("") }
    var customError by remember { mutableStateOf<String?>(null) }

    // Returns why the command was not sent, or null once it is on its way.
    fun run(action: RustAction, text: String): String? {
        val command = runCatching { action.command(text) }.getOrElse { return it.message ?: "Неверные данные" }
        if (rustSensitiveCommand(command)) return "Команда может раскрыть пароль или ключи и не отправляется"
        busy = true
        scope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { rustExecute(server, listOf(1 to command))[1].orEmpty() } }
            val reply = result.getOrElse { it.message ?: "Команда не выполнена" }
            log += RconEntry(System.currentTimeMillis(), action.title, command, redactRustText(reply, server.token), result.isFailure)
            busy = false
            // Kick and ban change the player list, so it is reloaded.
            if (result.isSuccess && action.key in listOf("kick", "banid")) onRefresh()
        }
        return null
    }

    fun open(action: RustAction) {
        dialog = action; input = action.defaultInput; dialogError = null
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            Text(server.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, "Обновить") }
        }

        PageSection("Статистика") {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                RustMetric.entries.forEach {
                    FilterChip(selected = it == metric, onClick = { metric = it }, label = { Text(it.title) })
                }
            }
            Text("${metric.title}, ${metric.unit}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            RustChart(samples, metric)
            val summary = rustSummary(samples, metric)
            if (summary == null) Text("Нет данных для этого показателя", style = MaterialTheme.typography.bodySmall)
            else Text(
                "Замеров: ${summary.count} · мин ${rustMetricNumber(metric, summary.min)} · сред ${rustMetricNumber(metric, summary.average, average = true)} · " +
                    "макс ${rustMetricNumber(metric, summary.max)} · изменение ${if (summary.delta > 0) "+" else ""}${rustMetricNumber(metric, summary.delta)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        val concerns = rustConcerns(server, now, connected)
        if (concerns.isNotEmpty()) PageSection("Внимание") {
            concerns.forEach { concern ->
                // A concern about a metric shows that metric's chart when tapped.
                Column(concern.metric?.let { Modifier.fillMaxWidth().clickable { metric = it } } ?: Modifier.fillMaxWidth()) {
                    Text(concern.title, fontWeight = FontWeight.Medium)
                    Text(concern.details, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        PageSection("Заходы и выходы за 24 часа") {
            val bins = rustActivityBins(server.playerActivity, now - 24 * 60 * 60_000L, now).filter { it.joined + it.left > 0 }
            if (bins.isEmpty()) Text("Нет заходов и выходов", style = MaterialTheme.typography.bodySmall)
            bins.forEach { Text("${pageTime(it.start, "HH:mm")}   +${it.joined} / −${it.left}", style = MaterialTheme.typography.bodySmall) }
        }

        PageSection("Игроки: ${server.players.size}") {
            if (server.players.isEmpty()) Text("Никого нет на сервере", style = MaterialTheme.typography.bodySmall)
            server.players.forEach { p ->
                Text(p.name, fontWeight = FontWeight.Medium)
                Text(
                    listOfNotNull("${p.ping} мс", p.connected.ifBlank { null }, p.health?.let { "здоровье ${"%.0f".format(it)}" }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    TextButton(onClick = { open(RustAction("kick", "Выгнать ${p.name}", "Игрок будет отключён и сможет зайти снова.", inputLabel = "Причина", player = p)) }, enabled = !busy) { Text("Выгнать") }
                    TextButton(onClick = { open(RustAction("banid", "Забанить ${p.name}", "Игрок не сможет подключаться, пока бан не снят.", inputLabel = "Причина", player = p)) }, enabled = !busy) { Text("Бан") }
                    TextButton(onClick = { open(RustAction("mute", "Запретить чат ${p.name}", "Игрок не сможет писать в чат.", player = p)) }, enabled = !busy) { Text("Мут") }
                    TextButton(onClick = { open(RustAction("unmute", "Разрешить чат ${p.name}", "Снять запрет на сообщения в чате.", player = p)) }, enabled = !busy) { Text("Снять мут") }
                }
            }
        }

        CollectorPanel(server, onRefresh)
        Text(
            "Последняя синхронизация: ${measurementAge(CloudMetricsClient.lastSuccessfulSync(context), now)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        PageSection("Консоль RCON") {
            Text("Просмотр", fontWeight = FontWeight.Medium)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                rustReadCommands.forEach { TextButton(onClick = { run(it, "") }, enabled = !busy) { Text(it.title) } }
            }
            Text("Управление", fontWeight = FontWeight.Medium)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                rustManageCommands.forEach { TextButton(onClick = { open(it) }, enabled = !busy) { Text(it.title) } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = custom, onValueChange = { custom = it; customError = null }, label = { Text("Своя команда") }, singleLine = true, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = { customError = run(RustAction("custom", "Своя команда", "Команда, введённая вручную"), custom) },
                    enabled = !busy,
                ) { Text("Выполнить") }
            }
            customError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (log.isEmpty()) Text("Команды ещё не выполнялись", style = MaterialTheme.typography.bodySmall)
            // Newest first.
            log.asReversed().forEach { entry ->
                Text("${pageTime(entry.time, "HH:mm:ss")} · ${entry.title}", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                Text(entry.command, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    entry.response.ifBlank { "Пустой ответ" },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (entry.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }

    dialog?.let { action ->
        AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        dialogError = run(action, input)
                        if (dialogError == null) dialog = null
                    },
                    enabled = !busy,
                ) { Text("Выполнить") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Отмена") } },
            title = { Text(action.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(action.description)
                    action.inputLabel?.let { label ->
                        OutlinedTextField(value = input, onValueChange = { input = it; dialogError = null }, label = { Text(label) }, singleLine = true)
                    }
                    dialogError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }
}

@Composable
private fun PageSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
    Spacer(Modifier.height(12.dp))
}

// Each segment is its own polyline, so gaps in the history stay open; a lone sample is a dot.
@Composable
private fun RustChart(samples: List<RustSample>, metric: RustMetric) {
    val range = rustChartRange(samples, metric)
    val segments = rustSegments(samples, metric)
    val color = MaterialTheme.colorScheme.primary
    Row(Modifier.fillMaxWidth().height(160.dp)) {
        Column(Modifier.fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween) {
            Text(rustMetricNumber(metric, range.high), style = MaterialTheme.typography.labelSmall)
            Text(rustMetricNumber(metric, range.low), style = MaterialTheme.typography.labelSmall)
        }
        Canvas(Modifier.weight(1f).fillMaxHeight().padding(start = 8.dp)) {
            val first = samples.firstOrNull()?.time ?: return@Canvas
            val span = (samples.last().time - first).coerceAtLeast(1L).toFloat()
            fun point(sample: RustSample) = Offset(
                size.width * ((sample.time - first) / span),
                size.height * (1f - ((metric.value(sample)!! - range.low) / (range.high - range.low)).toFloat()),
            )
            segments.forEach { segment ->
                if (segment.size == 1) drawCircle(color, 3.dp.toPx(), point(segment[0]))
                else drawPath(
                    Path().apply {
                        segment.map(::point).forEachIndexed { index, p -> if (index == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
                    },
                    color,
                    style = Stroke(2.dp.toPx()),
                )
            }
        }
    }
}

private fun pageTime(time: Long, pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))
