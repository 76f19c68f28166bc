/*
 * Shows and manages the server-side metrics collector for one server as a Compose card with a
 * shared confirm dialog. Remembered state holds the last status JSON, an error text, the dialog
 * flags, a busy flag and the pairing code. While phoneInternet() is true, a LaunchedEffect polls
 * client.collectorStatus and the card text is picked from that state. The confirm button calls
 * pairCollector with the trimmed code to link, or with null to unlink, then re-reads the status
 * and calls onRefresh. busy blocks dismissal and repeat presses while a request is running.
 */
package ru.quarelix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun CollectorPanel(server: Server, onRefresh: () -> Unit) {
    val context = LocalContext.current
    // Built once per panel from the application context, not the composable's own context.
    val client = remember { CloudMetricsClient(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val connected = phoneInternet()
    val now = monitorClock()
    // Keyed on server.id, so switching servers resets status to null until the next poll. The
    // flags, error and code below are not keyed and carry over.
    var status by remember(server.id) { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var showDialog by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // False both while status is still null and when the JSON has no "linked" key.
    val linked = status?.optBoolean("linked") == true

    // On success the status is replaced and the error cleared. On failure the last status is kept,
    // but the fixed error text now wins over it in the card text.
    suspend fun refreshStatus() {
        val result = client.collectorStatus(server)
        if (result.isSuccess) { status = result.getOrNull(); error = null }
        result.exceptionOrNull()?.let {
            error = "Связь с VMHub не подтверждена. Сборщик может продолжать работу."
        }
    }

    // Poll the collector status every 30 seconds while the phone is online
    LaunchedEffect(server.id, connected) {
        // The effect restarts whenever server.id or connectivity changes, which cancels the
        // previous loop. Returning here means no polling at all while offline.
        if (!connected) return@LaunchedEffect
        while (true) {
            refreshStatus()
            // The effect's scope is cancelled on a key change or when the panel leaves
            // composition, which ends this endless loop.
            delay(30_000)
        }
    }
    Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.Cloud, null, tint = MaterialTheme.colorScheme.primary)
                Text("Серверный сбор · 24/7", fontWeight = FontWeight.Medium)
            }
            // Branches are checked top-down. For example, running=true with online=false falls to
            // the "не ответил" line, while running=false gives the last line whatever online says.
            val statusText = when {
                !connected -> "Статус VMHub недоступен без интернета"
                error != null -> error!!
                status == null -> "Проверяем привязку…"
                !linked -> "Привяжите сборщик, чтобы история копилась без телефона"
                // optLong returns 0 when last_success is missing, and that 0 is passed to
                // measurementAge as is.
                status!!.optBoolean("running") && status!!.optBoolean("online") -> "Работает · Rust ответил ${measurementAge(status!!.optLong("last_success"), now)}"
                status!!.optBoolean("running") -> "Сборщик работает · Rust не ответил на последний опрос"
                else -> "Нет свежих проверок сборщика. Проверьте службу VMHub."
            }
            Text(statusText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (linked) {
                TextButton(onClick = { showDetails = !showDetails }) {
                    Text(if (showDetails) "Скрыть детали" else "Показать детали")
                }
                if (showDetails) {
                    Text("${status!!.optString("name")} · интервал ${status!!.optInt("interval_seconds")} с", style = MaterialTheme.typography.bodySmall)
                    Text("История на сервере хранится до года. График объединяет доступные замеры телефона и сборщика; загрузка ограничена последними 5 000 записями, локальный кэш — 4 000.", style = MaterialTheme.typography.bodySmall)
                    val events = status!!.optJSONArray("events")
                    if (events == null || events.length() == 0) {
                        Text("Переходов состояния RCON пока нет", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Only the first five entries in array order are listed: with 12 events,
                        // indices 0 to 4 are shown.
                        val shown = minOf(events.length(), 5)
                        for (index in 0 until shown) {
                            val item = events.getJSONObject(index)
                            // recorded_at is treated as epoch milliseconds by Date. A new
                            // formatter is built per row with the device locale.
                            val time = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(item.optLong("recorded_at")))
                            Text("$time · ${item.optString("title")}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    TextButton(onClick = { showDelete = true }, enabled = connected && !busy) { Text("Отвязать сборщик") }
                }
            } else {
                // Stays disabled until a first status arrives, so pairing can't start before the
                // first poll or while offline. The code is cleared each time the dialog opens.
                TextButton(onClick = { code = ""; showDialog = true }, enabled = connected && !busy && status != null) { Text("Привязать сборщик") }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    // One dialog serves both actions. If both flags are set, showDelete decides the title, text
    // and action.
    if (showDialog || showDelete) {
        AlertDialog(
            onDismissRequest = { if (!busy) { showDialog = false; showDelete = false } },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // A null code is what asks the client to unlink.
                            val result = if (showDelete) client.pairCollector(server, null)
                            else client.pairCollector(server, code.trim())
                            result.onSuccess {
                                showDialog = false; showDelete = false; code = ""; error = null
                                // If this re-read fails, status becomes null. The card then shows
                                // "checking" and linking stays disabled until the next poll
                                // succeeds.
                                status = client.collectorStatus(server).getOrNull()
                                onRefresh()
                            }.onFailure { error = it.message ?: "VMHub не принял запрос" }
                            // Runs after either outcome, re-enabling the buttons and dismissal.
                            busy = false
                        }
                    },
                    enabled = !busy && connected && (showDelete || code.trim().length >= 16),
                ) { if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(if (showDelete) "Отвязать" else "Привязать") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false; showDelete = false }, enabled = !busy) { Text("Отмена") } },
            title = { Text(if (showDelete) "Отвязать сборщик?" else "Связать с VMHub") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(if (showDelete) "Исчезнет доступ к серверной истории с этого подключения. Служба продолжит сбор; данные и Rust не удаляются." else "Для ${server.gameName.ifBlank { server.name }}. Введите одноразовый код от администратора VMHub. Он открывает доступ только к статистике; пароль RCON с телефона не отправляется.")
                    if (!showDelete) OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Код привязки") }, singleLine = true)
                    // The same error state as the card, so a stale polling error can also appear
                    // here until a request succeeds.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            },
        )
    }
}
