package ru.quarelix.app

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RustRconStandIn

@RunWith(RobolectricTestRunner::class)
class BackgroundMonitoringTest {
    @get:Rule(order = 0) val device = TestDevice()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val context get() = compose.activity.applicationContext
    private val jobs get() = context.getSystemService(JobScheduler::class.java)!!

    // Starts a fresh service as the framework does for each run and waits for jobFinished.
    private fun runJob(jobId: Int) {
        val service = Robolectric.buildService(MonitorJobService::class.java).create().get()
        // android-all exposes the framework's hidden constructor; no binder callback is needed here.
        val params = JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null)
        assertTrue(service.onStartJob(params))
        val deadline = System.currentTimeMillis() + 15_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("job did not finish", shadowOf(service).isJobFinished)
        service.onDestroy()
    }

    @Test fun notifiesOnceWhenTheServerStopsAnswering() {
        val rcon = RustRconStandIn("bg pass").start().apply { addPlayer("76561198000000001", "Alice") }
        ServerConnectionStore(context).save(listOf(Server(
            id = UUID.randomUUID().toString(), name = "Фоновый Rust", subtitle = "Rust · WebRCON ${rcon.address}", online = false,
            cpu = 0, memory = 0, disk = 0, uptime = "Ожидает обновления", url = rcon.address, token = "\nbg pass",
            kind = ServerKind.RustRcon, awaitingCheck = true,
        )))
        val settings = MonitorSettings(backgroundMonitoring = true)
        AppPreferences(context).save(settings)
        scheduleMonitoring(context, settings)
        val job = jobs.allPendingJobs.single()
        assertEquals(MonitorJobService::class.java.name, job.service.className)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)!!)

        runJob(job.id)
        assertEquals(0, notifications.allNotifications.size)
        rcon.stop()
        runJob(job.id)
        val title = notifications.allNotifications.single().extras.getString("android.title").orEmpty()
        assertTrue(title, "Фоновый Rust" in title && "Сервер не отвечает" in title)
        // The user dismisses it; the next run, still offline, does not post it again.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runJob(job.id)
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test fun turningTheSettingOffLeavesNoJob() {
        compose.waitForIdle()
        assertNotNull(jobs.allPendingJobs.singleOrNull())
        compose.onNodeWithText(MainTab.Settings.title).performClick()
        compose.onNodeWithText("Фоновый мониторинг").performScrollTo()
        // "Фоновый мониторинг" is the last switch of the Settings tab.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(AppPreferences(context).load().backgroundMonitoring)
        assertEquals(emptyList<Any>(), jobs.allPendingJobs)
    }
}
