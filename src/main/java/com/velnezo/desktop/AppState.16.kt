package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.GrblConnection
import com.velnezo.core.ZAxisMode
import com.velnezo.core.ZFocus
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AppState {
    private val scope: CoroutineScope = MainScope()

    // Persist UI preferences so they don't reset every launch.
    private val prefs: Preferences =
        Preferences.userRoot().node("/com/velnezo/desktop")

    /** The active connection, non-null while connected. */
    var connection: GrblConnection? = null
        private set

    private var jobTask: Job? = null

    /** Streams [lines] as a framing job and calls [done] once they have all been sent. */
    fun runAimJob(lines: List<String>, done: () -> Unit) {
        // With no connection, nothing streams and done is never called.
        val conn = connection ?: return
        setJobState(JobState.Framing)
        jobTask = scope.launch {
            runCatching { conn.stream(lines) }
                .onSuccess { done() }
                .onFailure { setLastError(it.message) }
            // Runs after success or failure because runCatching catches the error, so the state
            // always returns to Idle; done runs only on success.
            setJobState(JobState.Idle)
        }
    }

    var showFocusGuide by mutableStateOf(false)

    var faintPower by mutableStateOf(prefs.getDouble("faintPower", 3.0))
        private set

    fun setFaintPowerPercent(v: Double) {
        faintPower = v; prefs.putDouble("faintPower", v)
    }

    var frameSpeed by mutableStateOf(prefs.getDouble("frameSpeed", 1500.0))
        private set

    fun setFrameSpeedFeed(v: Double) {
        frameSpeed = v; prefs.putDouble("frameSpeed", v)
    }

    var alwaysFaintFrame by mutableStateOf(prefs.getBoolean("alwaysFaintFrame", false))
        private set

    fun setAlwaysFaint(v: Boolean) {
        alwaysFaintFrame = v; prefs.putBoolean("alwaysFaintFrame", v)
    }

    var skipFaintWarning by mutableStateOf(prefs.getBoolean("skipFaintWarning", false))
        private set

    fun setSkipFaint(v: Boolean) {
        skipFaintWarning = v; prefs.putBoolean("skipFaintWarning", v)
    }

    private var faintFrameWarned = false

    /** Pending laser-on confirmation: the message and the action to run once confirmed. */
    var confirmLaserOn by mutableStateOf<Pair<String, () -> Unit>?>(null)

    fun frameButton() {
        if (alwaysFaintFrame) faintFrame() else frame()
    }

    /** Frame this job's bounds with a very low laser power. */
    fun faintFrame() {
        // The action passed here is the one to run once the infrared check is confirmed; it also
        // marks the faint-frame warning as seen. A false return stops the frame.
        if (!infraredCheck { faintFrameWarned = true; frame(faint = true) }) return
        // The warned flag is not persisted, so the confirmation shows at most once per AppState
        // unless skipFaintWarning is set.
        if (skipFaintWarning || faintFrameWarned) { frame(faint = true); return }
        // Confirming sets the warned flag so later faint frames skip this dialog.
        confirmLaserOn = "Frame with a faint laser line" to { faintFrameWarned = true; frame(faint = true) }
    }

    /**
     * Jog by [dx]/[dy] at [feed]. Allowed only while connected and not busy.
     */
    fun jog(dx: Double, dy: Double, feed: Double = 1500.0) {
        val conn = connection ?: return
        if (isBusy()) return
        scope.launch { jogRoutine(conn, dx, dy, feed, this@AppState) }
    }

    /**
     * An unknown stored name falls back to AUTO instead of throwing at startup.
     */
    var zAxisMode by mutableStateOf(
        runCatching { enumValueOf<ZAxisMode>(prefs.get("zAxisMode", "AUTO")!!) }.getOrDefault(ZAxisMode.AUTO)
    )
        private set

    fun zAxisMode(mode: ZAxisMode) { zAxisMode = mode; prefs.put("zAxisMode", mode.name) }

    /** Whether to expose Z jog/focus controls for the connected machine. */
    val hasZ: Boolean
        get() {
            if (!isConnected()) return false
            return ZFocus.hasZ(getLaserSettings(), zAxisMode)
        }

    /** Jog the Z axis by [dz] at the focus feed taken from the laser settings. */
    fun jogZ(dz: Double) {
        val conn = connection ?: return
        // Unlike XY jog, Z jog is also refused while homing.
        if (isBusy() || homing || !hasZ) return
        val cmd = ZFocus.jogCommand(dz, ZFocus.feed(getLaserSettings()))
        scope.launch { jogZRoutine(conn, cmd, this@AppState) }
    }
}
