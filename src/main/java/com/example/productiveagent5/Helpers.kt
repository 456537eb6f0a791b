package com.example.productiveagent5

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

fun isUsagePermissionGranted(context: Context): Boolean {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val mode = appOps.checkOpNoThrow(
        "android:get_usage_stats",
        Process.myUid(),
        context.packageName
    )
    // MODE_DEFAULT also counts as not granted.
    return mode == AppOpsManager.MODE_ALLOWED
}

fun openUsageAccessSettings(context: Context) {
    val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    // Needed when context is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

@SuppressLint("HardwareIds")
fun getDeviceId(context: Context): String {
    // Return raw id (do NOT hash here)
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}

fun getDayBounds(day: Calendar): Pair<Long, Long> {
    // Works on a clone so the caller's calendar is left unchanged. Adding one DATE gives the next
    // local midnight, so the span is 23 or 25 hours on a DST change.
    val start = day.clone() as Calendar
    start.set(Calendar.HOUR_OF_DAY, 0)
    start.set(Calendar.MINUTE, 0)
    start.set(Calendar.SECOND, 0)
    start.set(Calendar.MILLISECOND, 0)

    val end = start.clone() as Calendar
    end.add(Calendar.DATE, 1)

    return Pair(start.timeInMillis, end.timeInMillis)
}

fun getForegroundEvents(context: Context, start: Long, end: Long): List<Triple<String, Long, Long>> {
    val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val events = usm.queryEvents(start, end)
    val event = UsageEvents.Event()
    val results = mutableListOf<Triple<String, Long, Long>>()

    var openPkg: String? = null
    var openTime: Long = 0

    while (events.hasNextEvent()) {
        events.getNextEvent(event)
        // Only one session is tracked at a time, so a second RESUMED before a PAUSED replaces the
        // first without recording it.
        when (event.eventType) {
            UsageEvents.Event.ACTIVITY_RESUMED -> {
                openPkg = event.packageName
                openTime = event.timeStamp
            }
            UsageEvents.Event.ACTIVITY_PAUSED -> {
                // A PAUSED with no matching RESUMED in this window is dropped.
                if (openPkg != null && openTime > 0) {
                    results.add(Triple(openPkg, openTime, event.timeStamp))
                }
                openPkg = null
                openTime = 0
            }
        }
    }

    // If an app was left open at end of day, close it artificially at 'end'
    if (openPkg != null && openTime > 0 && openTime < end) {
        results.add(Triple(openPkg, openTime, end))
    }

    return results
}

private const val MICRO_SESSION_THRESHOLD = 10

/**
 * Build 96x15min buckets. Each bucket contains apps map and timeline entries.
 */
fun buildBuckets(events: List<Triple<String, Long, Long>>, dayStart: Long): JSONArray {
    val bucketSizeMs = 15 * 60 * 1000 // 15 minutes
    data class AppStats(var seconds: Long = 0, var opens: Int = 0, var microSessions: Int = 0)
    data class BucketData(
        val apps: MutableMap<String, AppStats> = mutableMapOf(),
        val switchPairs: MutableMap<String, Int> = mutableMapOf(),
        val timeline: MutableList<Pair<String, Long>> = mutableListOf()
    )

    val buckets = Array(96) { BucketData() }
    var prevApp: String? = null

    for ((pkg, start, end) in events) {
        val s = (end - start) / 1000 // in seconds
        // Each session lands wholly in the bucket where it starts and is not split. Starting 9h20m
        // after dayStart gives 560 min / 15 = bucket 37, even if it runs past 9:30.
        val bucketIndex = ((start - dayStart) / bucketSizeMs).toInt()
        if (bucketIndex !in 0..95) continue

        val bucket = buckets[bucketIndex]
        bucket.timeline.add(pkg to s)

        val app = bucket.apps.getOrPut(pkg) { AppStats() }
        app.seconds += s
        app.opens += 1
        // Durations are truncated to whole seconds, so a 10.9 s session counts as 10 and is micro.
        if (s <= MICRO_SESSION_THRESHOLD) {
            app.microSessions += 1
        }

        // Switches are counted in the bucket of the app switched to. Events skipped as out of
        // range don't update prevApp.
        if (prevApp != null && prevApp != pkg) {
            val key = "$prevApp->$pkg"
            bucket.switchPairs[key] = bucket.switchPairs.getOrDefault(key, 0) + 1
        }
        prevApp = pkg
    }

    // Convert buckets to JSON
    val arr = JSONArray()
    for (i in 0 until 96) {
        val b = buckets[i]
        val obj = JSONObject().apply {
            put("bucket", i)

            // Apps
            val appsObj = JSONObject()
            for ((pkg, stats) in b.apps) {
                appsObj.put(pkg, JSONObject().apply {
                    put("seconds", stats.seconds)
                    put("opens", stats.opens)
                    put("micro_sessions", stats.microSessions)
                })
            }
            put("apps", appsObj)

            // Switch pairs
            val switchObj = JSONObject()
            for ((pair, count) in b.switchPairs) {
                switchObj.put(pair, count)
            }
            put("switch_pairs", switchObj)

            // Timeline
            val timelineArr = JSONArray()
            for ((pkg, duration) in b.timeline) {
                val entryArr = JSONArray()
                entryArr.put(pkg)
                entryArr.put(duration)
                timelineArr.put(entryArr)
            }
            put("timeline", timelineArr)
        }
        arr.put(obj)
    }
    return arr
}

private const val PENDING_FILE_NAME = "pending_days.json"

/**
 * Content goes to a sibling .tmp first so a crash mid-write leaves the previous file in place.
 */
fun atomicWrite(file: File, content: String) {
    val tmp = File(file.parentFile, "${file.name}.tmp")
    tmp.writeText(content)
    tmp.renameTo(file)
}

fun enqueueLastDaysIfMissing(context: Context, days: Int) {
    val file = File(context.filesDir, PENDING_FILE_NAME)
    val arr = loadJSONArraySafe(file)
    val present = mutableSetOf<String>().apply {
        for (i in 0 until arr.length()) add(arr.getString(i))
    }
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val cal = Calendar.getInstance()
    // With i = 0 the first date is today, so dates are appended from newest back. Dates already
    // queued are not added twice.
    for (i in 0 until days) {
        val d = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -i) }
        val s = sdf.format(d.time)
        if (!present.contains(s)) arr.put(s)
    }
    atomicWrite(file, arr.toString())
}

fun popNextPendingDate(context: Context): String? {
    val file = File(context.filesDir, PENDING_FILE_NAME)
    val arr = loadJSONArraySafe(file)
    // Dates come off the front, so the queue is first in, first out.
    if (arr.length() == 0) return null
    val first = arr.getString(0)
    val newArr = JSONArray()
    for (i in 1 until arr.length()) newArr.put(arr.getString(i))
    atomicWrite(file, newArr.toString())
    return first
}

fun pushBackPendingDate(context: Context, date: String) {
    val file = File(context.filesDir, PENDING_FILE_NAME)
    val arr = loadJSONArraySafe(file)
    // A date already queued is left where it is; otherwise it goes to the back.
    for (i in 0 until arr.length()) if (arr.getString(i) == date) return
    arr.put(date)
    atomicWrite(file, arr.toString())
}

/**
 * A missing or unparseable file reads as an empty queue.
 */
fun loadJSONArraySafe(file: File): JSONArray =
    try { if (!file.exists()) JSONArray() else JSONArray(file.readText()) }
    catch (_: Exception) { JSONArray() }
