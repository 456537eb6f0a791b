/*
 * Launches the activity under a chosen usage-access mode and checks what it leaves in the files
 * directory: a settings intent and no files without access, one report per queued day with
 * bucketed usage when access is allowed, and a requeued date when an export fails. The day helper
 * formats dates as the activity names its files.
 */
package com.example.productiveagent5

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED
import android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The date [ago] days before today, as the queue writes it. */
fun day(ago: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -ago) }.time)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // The app-op mode is set for this app's uid before the activity is built, since onCreate reads
    // it at once; setup drives the activity through its start lifecycle.
    private fun launch(usageMode: Int): MainActivity {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:get_usage_stats", Process.myUid(), app.packageName, usageMode)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun withoutUsageAccessOpensSettingsAndExportsNothing() {
        // MODE_DEFAULT is expected to count as no usage access.
        val next = shadowOf(launch(AppOpsManager.MODE_DEFAULT)).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // An empty directory also shows the queue file is not created before the access check.
        assertEquals(0, app.filesDir.list()!!.size)
    }

    @Test
    fun exportsEachQueuedDay() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val dayStart = getDayBounds(Calendar.getInstance()).first
        val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // All four events fall in the first 15 minutes: a runs 1,000 to 61,000 for 60 seconds, and
        // b follows at 62,000, giving one open of b and an a->b switch in bucket 0.
        usm.addEvent("a", dayStart + 1_000, ACTIVITY_RESUMED)
        usm.addEvent("a", dayStart + 61_000, ACTIVITY_PAUSED)
        usm.addEvent("b", dayStart + 62_000, ACTIVITY_RESUMED)
        usm.addEvent("b", dayStart + 67_000, ACTIVITY_PAUSED)
        launch(AppOpsManager.MODE_ALLOWED)

        val report = JSONObject(File(app.filesDir, "${day(0)}.json").readText())
        assertEquals("device-1", report.getString("device_id"))
        val buckets = report.getJSONArray("buckets")
        // 24 hours of 15-minute buckets make 96.
        assertEquals(96, buckets.length())
        val apps = buckets.getJSONObject(0).getJSONObject("apps")
        assertEquals(60, apps.getJSONObject("a").getInt("seconds"))
        assertEquals(1, apps.getJSONObject("b").getInt("opens"))
        assertEquals(1, buckets.getJSONObject(0).getJSONObject("switch_pairs").getInt("a->b"))
        for (i in 1 until 7) assertEquals(day(i), JSONObject(File(app.filesDir, "${day(i)}.json").readText()).getString("date"))
        assertEquals("[]", File(app.filesDir, "pending_days.json").readText())
    }

    @Test
    fun keepsADayThatFailsForTheNextLaunch() {
        launch(AppOpsManager.MODE_ALLOWED)
        val queue = JSONArray(File(app.filesDir, "pending_days.json").readText())
        // day(0) is popped first and fails, so it moves behind the six untouched dates and no file
        // is written for any day.
        assertEquals((1 until 7).map { day(it) } + day(0), (0 until queue.length()).map { queue.getString(it) })
        assertEquals(false, File(app.filesDir, "${day(0)}.json").exists())
    }
}
