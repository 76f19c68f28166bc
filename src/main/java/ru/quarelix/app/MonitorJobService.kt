package ru.quarelix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val MONITOR_JOB_ID = 1
private const val CHANNEL_ID = "monitor_events"

/**
 * Schedules the periodic job while backgroundMonitoring is on, every refreshMinutes or the shortest
 * period the framework allows; cancels it when off.
 */
internal fun scheduleMonitoring(context: Context, settings: MonitorSettings) {
    val scheduler = context.getSystemService(JobScheduler::class.java)!!
    if (!settings.backgroundMonitoring) return scheduler.cancel(MONITOR_JOB_ID)
    val period = maxOf(settings.refreshMinutes * 60_000L, JobInfo.getMinPeriodMillis())
    scheduler.schedule(
        JobInfo.Builder(MONITOR_JOB_ID, ComponentName(context, MonitorJobService::class.java))
            .setPeriodic(period)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
    )
}

/**
 * Polls the stored Rust servers as the screen does, saves them and posts a notification for each
 * event that the last run did not raise. Those events are kept by title and server between runs.
 */
class MonitorJobService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            val settings = AppPreferences(applicationContext).load()
            val store = ServerConnectionStore(applicationContext)
            val cloud = CloudMetricsClient(applicationContext)
            val servers = store.load().map { if (it.kind == ServerKind.RustRcon) pollRustServer(it, cloud).first else it }
            store.save(servers)
            val preferences = getSharedPreferences("background_monitor", MODE_PRIVATE)
            val known = preferences.getStringSet("events", emptySet())!!
            val events = monitorEvents(servers, settings)
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "События серверов", NotificationManager.IMPORTANCE_DEFAULT))
            events.filter { it.key() !in known }.forEach { event ->
                manager.notify(
                    event.key().hashCode(),
                    NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_launcher_foreground)
                        .setContentTitle("${event.server}: ${event.title}")
                        .setContentText(event.details)
                        .build()
                )
            }
            preferences.edit().putStringSet("events", events.map { it.key() }.toSet()).apply()
            jobFinished(params, false)
        }
        return true
    }

    // An event is the same event while its server and title stay.
    private fun MonitorEvent.key() = "$server\n$title"

    override fun onStopJob(params: JobParameters): Boolean = true

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
