package com.velnezo.desktop

import com.velnezo.core.GrblConnection
import com.velnezo.core.GrblStatus
import com.velnezo.core.LaserReport
import com.velnezo.core.LayerMode
import com.velnezo.core.OnboardJob
import com.velnezo.core.Polyline
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This excerpt of AppState covers the burn job runner, pause, resume, stop,
// the time estimate and the test-card preset lookup. Members used here that
// other parts declare:
//   private val openableTypes: List<String> (companion)
//   val document: Document
//   val status: GrblStatus?
//   var homedThisSession: Boolean
//   private fun maybeAskAlternativeTo()
//   val burnShout: Boolean
//   fun reportLaser(event: LaserReport.Event, detail: String?) (detail optional)
//   var jobState: JobState
//   var jobStarted: Long?
//   var jobEstimate: Double
//   var lastError: String?
//   val isMoving: Boolean
//   fun generator(): GCodeGenerator
//   fun log(s: String, z: Boolean) (z optional)
//   var interrupted: JobJournal.Record? (private set)
class AppState(val scope: CoroutineScope = MainScope()) {

    internal var connection: GrblConnection? = null

    private var pausedProgress: JobState? = null
    private var jobTask: Job? = null

    /** Records the in-flight job so an interrupted burn can be continued. */
    internal val journal = JobJournal()

    /** Set when the user stops a burn, so its failure is neither reported nor offered for continuing. */
    private var stoppedByUser = false

    private fun runLines(conn: GrblConnection, lines: List<String>, label: String, laserOff: Boolean, estimateSeconds: Double) {
        jobState = JobState.Running(0, lines.size)
        jobStarted = System.currentTimeMillis()
        this.jobEstimate = estimateSeconds
        log("$label: ${lines.size} lines, about ${formatDuration(estimateSeconds)}")
        // List each enabled layer that has items, with its power, speed and passes.
        for (layer in document.layers) {
            if (!layer.enabled || document.items.none { it.layerID == layer.id }) continue
            log("  ${layer.name}: ${layer.powerPercent.roundToInt()}% at ${layer.speed.roundToInt()} mm/min, ${layer.passes} pass${if (layer.passes == 1) "" else "es"}")
        }
        jobTask = scope.launch {
            runCatching {
                if (conn.isNetwork) {
                    // Over the network the job is uploaded to the laser's SD card and run from
                    // there; this side only watches its status.
                    val host = conn.path.substringBefore(":")
                    log("Sending the job to the laser's SD card…")
                    conn.silenceLimit = 0.0 // no silence limit during the upload
                    try {
                        OnboardJob.upload(host, lines)
                    } finally {
                        // Restored even when the upload throws.
                        conn.silenceLimit = 10.0
                    }
                    OnboardJob.start(conn)
                    log("Running from the laser's SD card.")
                    // Poll the status once a second until the machine is idle again after having
                    // run, or after 20 s without ever seeing it run.
                    var sawRun = false
                    val runStart = System.currentTimeMillis()
                    while (isActive) {
                        delay(1_000)
                        val s = status
                        if (s == null) {
                            // With no status and no connection the burn is failed. With the
                            // connection still there, it keeps waiting for a status.
                            if (connection == null) throw IllegalStateException(
                                "Lost touch with the laser during the burn. It carries on by itself from its " +
                                "SD card; if it stopped, it may have lost power. Reconnect, then Home before " +
                                "burning again."
                            )
                            continue
                        }
                        val p = s.sdProgress
                        when {
                            p != null -> {
                                sawRun = true
                                // sdProgress is treated as a fraction and scaled to thousandths,
                                // so 0.437 becomes Running(437, 1000).
                                jobState = JobState.Running((p * 1000).toInt(), 1000)
                            }
                            s.state == GrblStatus.State.RUN || s.state == GrblStatus.State.HOLD -> sawRun = true
                            // Leave only when idle after having seen the job run, or after 20 s
                            // without ever seeing it run, so a job that never starts doesn't leave
                            // this loop polling forever.
                            s.state == GrblStatus.State.IDLE && (sawRun || System.currentTimeMillis() - runStart > 20_000) -> break
                        }
                    }
                } else {
                // Record the job first so an interrupted burn can be continued.
                if (!laserOff) {
                    // Journaled before the first line is sent, so even an early interruption can
                    // be continued.
                    journal.begin(label, lines)
                    interrupted = null
                }
                // Lines sent so far, shared with the saver.
                val burning = AtomicInteger(0)
                // Saves progress in the background while streaming (not for laser-off runs).
                val saver = if (laserOff) null else scope.launch(Dispatchers.IO) {
                    runSaver(conn, burning)
                }
                try {
                    conn.stream(lines) { sent, total ->
                        burning.set(sent)
                        scope.launch { reportProgress(sent, total) }
                    }
                } finally {
                    // The saver stops whether streaming succeeds or fails.
                    saver?.cancel()
                }
                // Cleared only when streaming finished without throwing. After a failure the
                // journal still holds the job for the continue offer below.
                if (!laserOff) journal.clear()
                }
                // A missing start time counts from 0.
                val seconds = (System.currentTimeMillis() - (jobStarted ?: 0L)) / 1000.0
                log("$label finished in ${formatDuration(seconds)}.")
                if (!laserOff) {
                    if (burnShout) Resources.playShout()
                    reportLaser(LaserReport.Event.BURNED)
                    maybeAskAlternativeTo()
                }
            }.onFailure {
                // A cancellation from stop() is not shown as an error.
                if (it !is CancellationException) lastError = it.message
                if (!laserOff && it !is CancellationException && stoppedByUser.not()) {
                    reportLaser(LaserReport.Event.BURN_FAILED, it.message)
                }
                // If the journal still holds the job, offer to continue it.
                if (!laserOff && !conn.isNetwork && journal.load() != null && !stoppedByUser) {
                    interrupted = journal.load()
                    log("The burn stopped at about ${interrupted?.percentDone}%. Leave the material where it is: reconnect, Home, then Continue burn.")
                }
            }
            // Cleared after every run, whatever its outcome, so the next job's failure is reported
            // again.
            stoppedByUser = false
            jobState = JobState.Idle
        }
    }

    fun pause() {
        connection?.feedHold()
        // Saved before the state becomes Paused, which would otherwise lose the counts.
        pausedProgress = jobState
        jobState = JobState.Paused
    }

    fun resume() {
        connection?.resume()
        if (jobState == JobState.Paused) {
            // Restores the line counts saved by pause(). If pause() came while nothing was
            // running, this gives Running(0, 0). A resume while not paused leaves the state as it
            // is.
            jobState = pausedProgress as? JobState.Running ?: JobState.Running(0, 0)
        }
    }

    fun stop() {
        // When nothing is running there is no soft reset: the laser is only switched off
        // and the machine keeps its homed state.
        if (!isMoving) {
            connection?.sendWithoutWaiting("M5") // make sure the laser is off
            log("Stop: nothing is running. The laser is off and still homed.")
            return
        }
        // Set before cancelling, so the failure handler sees it and neither reports the failure
        // nor offers to continue.
        stoppedByUser = true
        journal.clear() // a user stop leaves nothing to continue
        interrupted = null
        jobTask?.cancel()
        connection?.softReset()
        jobState = JobState.Idle
        // After the reset the machine must be homed again.
        homedThisSession = false
        log("STOPPED — laser off. Home before the next job.")
    }

    /**
     * Null when generating the G-code throws.
     */
    val estimate: String? get() = runCatching { formatDuration(generator().generate(jobDocument).estimatedSeconds) }.getOrNull()
}

/** Length of a polyline, including the closing segment when it is closed. */
private fun polylineLength(p: Polyline): Double {
    // A closed polyline repeats its first point. The square (0,0),(10,0),(10,10),(0,10) is 40 long
    // closed and 30 open. No points or one point gives 0.
    val pts = if (p.closed) p.points + p.points.take(1) else p.points
    return (1 until pts.size).sumOf { hypot(pts[it].x - pts[it - 1].x, pts[it].y - pts[it - 1].y) }
}

/**
 * Power and speed for a test card: the material's preset for the mode if there is one,
 * otherwise the first document layer with that mode.
 */
private fun presetFor(mat: String?, state: AppState, mode: LayerMode): Pair<Double, Double>? {
    // The preset wins when a material is named and has one. Otherwise the first layer with the
    // mode is used, and null comes back when there is none.
    mat?.let { name -> state.preset(name, mode)?.let { return it.powerPercent to it.speed } }
    return state.document.layers.firstOrNull { it.mode == mode }?.let { it.powerPercent to it.speed }
}
