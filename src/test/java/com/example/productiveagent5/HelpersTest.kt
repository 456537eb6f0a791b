/*
 * Robolectric tests for the export helpers: pairing resumed and paused events into sessions,
 * placing sessions in 15-minute buckets, day bounds across a daylight-saving change, and the
 * pending-date queue file with its ordering and deduplication.
 */
package com.example.productiveagent5

import android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED
import android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED
import android.app.usage.UsageStatsManager
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun foregroundEventsPairResumedWithPaused() {
        val usm = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usm.addEvent("a", 1_000, ACTIVITY_RESUMED)
        usm.addEvent("b", 2_000, ACTIVITY_RESUMED) // replaces a
        usm.addEvent("b", 3_000, ACTIVITY_PAUSED)
        usm.addEvent("c", 4_000, ACTIVITY_PAUSED) // no RESUMED: dropped
        usm.addEvent("d", 5_000, ACTIVITY_RESUMED) // still open: closed at the end
        // Closed pairs keep their own times, and the open tail is closed at the query end of
        // 9,000.
        assertEquals(listOf(Triple("b", 2_000L, 3_000L), Triple("d", 5_000L, 9_000L)), getForegroundEvents(app, 0, 9_000))
    }

    @Test
    fun bucketsCountEachSessionWhereItStarts() {
        val min = 60_000L
        // A session's bucket is its start minute divided by 15: 560 / 15 gives 37, 570 / 15 gives
        // 38, and 1440 lies past the last of 96 buckets.
        val buckets = buildBuckets(listOf(
            Triple("a", 560 * min, 560 * min + 10_900), // 9:20, bucket 37, 10 whole seconds: micro
            Triple("b", 570 * min, 572 * min), // 9:30, bucket 38, switched to from a
            Triple("c", 1440 * min, 1441 * min) // after the day: skipped
        ), 0)
        val a = buckets.getJSONObject(37).getJSONObject("apps").getJSONObject("a")
        assertEquals(10, a.getInt("seconds"))
        assertEquals(1, a.getInt("micro_sessions"))
        val b = buckets.getJSONObject(38)
        assertEquals(0, b.getJSONObject("apps").getJSONObject("b").getInt("micro_sessions"))
        assertEquals(1, b.getJSONObject("switch_pairs").getInt("a->b"))
        // Timeline entries pair an app with its seconds: 572 - 570 minutes gives 120.
        assertEquals("[[\"b\",120]]", b.getJSONArray("timeline").toString())
    }

    @Test
    fun dayBoundsSpanTwentyThreeHoursOnSpringForward() {
        val day = Calendar.getInstance(TimeZone.getTimeZone("America/New_York")).apply { set(2026, Calendar.MARCH, 8, 15, 0) }
        val (start, end) = getDayBounds(day)
        assertEquals(23 * 3_600_000L, end - start)
        // getDayBounds must leave the caller's calendar at its original hour.
        assertEquals(15, day.get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun pendingQueueIsFirstInFirstOutWithNoDateTwice() {
        val file = File(app.filesDir, "pending_days.json")
        // A queue file that is not JSON is expected to be replaced, not to fail the enqueue.
        file.writeText("not json")
        enqueueLastDaysIfMissing(app, 2)
        // Only day(2) is new here, since day(0) and day(1) are already queued.
        enqueueLastDaysIfMissing(app, 3)
        assertEquals(day(0), popNextPendingDate(app))
        // day(2) is still queued, so it stays a single entry; popped day(0) rejoins at the tail.
        pushBackPendingDate(app, day(2))
        pushBackPendingDate(app, day(0))
        assertEquals(JSONArray(listOf(day(1), day(2), day(0))).toString(), file.readText())
    }
}
