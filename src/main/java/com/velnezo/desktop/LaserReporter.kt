package com.velnezo.desktop

import com.velnezo.core.LaserReport
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.concurrent.thread

/* Anonymous laser-seen reporting. A report (with a random UUID install id) is
   posted to the site fire-and-forget on a daemon thread; with the Settings
   toggle off it returns before it ever touches the network, and a failed send
   is not retried. Sent reports are remembered in java.util.prefs so the same
   sighting isn't reported twice. */
object LaserReporter {
    private const val ENDPOINT = "https://reports.example/api/laser-seen"

    /** Default-on; stored as "shareLaserInfo". */
    fun enabled(prefs: Preferences): Boolean = prefs.getBoolean("shareLaserInfo", true)
    fun setEnabled(prefs: Preferences, on: Boolean) = prefs.putBoolean("shareLaserInfo", on)

    /**
     * Report a laser sighting (fire-and-forget; a no-op while the setting is off
     * or when [report] was already sent for this laser/key/day).
     */
    fun send(prefs: Preferences, report: LaserReport) {
        if (!enabled(prefs)) return // (and never touches the network)
        val day = LocalDate.now().toString()
        // Dedupe key: identified sightings once per event/laser key; no-answers once
        // per day; burn failures skip dedupe but are capped at three a day.
        val dedupe: String = when (report.event) {
            LaserReport.Event.CONNECTED, LaserReport.Event.PICKED, LaserReport.Event.BURNED ->
                "${report.event.raw}|${report.laserKey}"
            LaserReport.Event.NO_ANSWER -> "no_answer|$day"
            LaserReport.Event.BURN_FAILED -> {
                // The count belongs to the day stored beside it, so a count from an earlier day
                // reads as zero.
                val failuresToday = if (prefs.get("laserReportFailuresDay", "") == day)
                    prefs.getInt("laserReportFailures", 0) else 0
                // The count only rises after a 2xx reply, so sends that fail do not use up the
                // three a day.
                if (failuresToday >= 3) return
                ""
            }
        }
        val sent = prefs.get("laserReportsSent", "").split('\n').filter { it.isNotEmpty() }
        // An empty key means a burn failure, which skips the sent-list check.
        if (dedupe.isNotEmpty() && dedupe in sent) return
        val id = prefs.get("installID", null) ?: run {
            val fresh = UUID.randomUUID().toString()
            prefs.put("installID", fresh)
            fresh
        }
        // This property is absent when not run as a packaged app, so "dev" is sent.
        val app = System.getProperty("jpackage.app-version") ?: "dev"
        val body = report.json(app, "windows", id).toString()
        // A daemon thread never keeps the JVM from exiting while a report is pending.
        thread(isDaemon = true, name = "laser-report") {
            // Any failure is discarded, and nothing is recorded.
            runCatching {
                val c = (URI(ENDPOINT).toURL().openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 10000; readTimeout = 10000
                    setRequestProperty("Content-Type", "application/json")
                }
                c.outputStream.use { it.write(body.toByteArray()) }
                val code = c.responseCode
                c.disconnect()
                // Only a successful report is recorded, so a failed send can go out
                // again on a later sighting.
                // One report thread at a time reads and writes the stored lists, so none is lost.
                if (code in 200..299) synchronized(this) {
                    if (report.event == LaserReport.Event.BURN_FAILED) {
                        val n = if (prefs.get("laserReportFailuresDay", "") == day)
                            prefs.getInt("laserReportFailures", 0) else 0
                        prefs.put("laserReportFailuresDay", day)
                        prefs.putInt("laserReportFailures", n + 1)
                    } else {
                        // Re-read here so keys saved by other report threads since this one
                        // started are kept.
                        val cur = prefs.get("laserReportsSent", "").split('\n')
                            .filter { it.isNotEmpty() }
                        // Keeps the newest 200 keys, then the last 7000 characters, staying under
                        // the 8192-character limit on a Preferences value. The character cut can
                        // clip the oldest key, which then never matches.
                        prefs.put("laserReportsSent", (cur + dedupe).takeLast(200).joinToString("\n").takeLast(7000))
                    }
                }
            }
        }
    }
}
