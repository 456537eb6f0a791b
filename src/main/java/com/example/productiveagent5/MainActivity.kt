/*
 * Turns device usage into one JSON report per day when the activity starts: once usage access is
 * confirmed, the last seven days are queued, then dates are popped one by one, converted to local
 * day bounds, and each day's device id, date and buckets are written to a file named after the
 * date.
 */
package com.example.productiveagent5

import android.app.Activity
import android.os.Bundle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isUsagePermissionGranted(this)) {
            openUsageAccessSettings(this)
            return
        }
        enqueueLastDaysIfMissing(this, 7)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        while (true) {
            val date = popNextPendingDate(this) ?: break
            try {
                // Parsing uses the default time zone, so the bounds cover that date's local
                // midnight to midnight.
                val day = Calendar.getInstance().apply { time = sdf.parse(date)!! }
                val (start, end) = getDayBounds(day)
                val report = JSONObject().apply {
                    put("device_id", getDeviceId(this@MainActivity))
                    put("date", date)
                    put("buckets", buildBuckets(getForegroundEvents(this@MainActivity, start, end), start))
                }
                atomicWrite(File(filesDir, "$date.json"), report.toString())
            } catch (_: Exception) {
                // The day is kept for the next launch; exporting stops here.
                pushBackPendingDate(this, date)
                break
            }
        }
    }
}
