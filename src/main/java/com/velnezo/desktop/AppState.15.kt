package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.GrblCodes
import com.velnezo.core.GrblConnection
import com.velnezo.core.GrblEvent
import com.velnezo.core.GrblSettings
import com.velnezo.core.GrblStatus
import java.util.Locale
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppState {
    private val prefs = Preferences.userNodeForPackage(AppState::class.java)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main keeps Compose
     * state writes on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // the connection to the laser, if connected
    private var connection: GrblConnection? = null

    val console = mutableStateListOf<ConsoleLine>()

    private var jobTask: Job? = null

    fun disconnect() {
        jobTask?.cancel()
        connection?.let {
            it.onEvent = null
            it.shutdown()
        }
        connection = null
        connectionState = ConnectionState.Disconnected
        status = null
        homedThisSession = false
    }

    private fun handle(e: GrblEvent) {
        when (e) {
            is GrblEvent.Status -> {
                status = e.status
                // Only fills in a generic message when none is set, so the specific text from an
                // Alarm event is not overwritten by later status reports.
                if (e.status.state == GrblStatus.State.ALARM && alarmMessage == null) {
                    alarmMessage = "The machine is locked. Click Home to unlock it."
                }
            }
            is GrblEvent.Alarm -> {
                alarmMessage = GrblCodes.alarm(e.code)
                // An alarm loses the machine's position, so it must be homed again before burning.
                homedThisSession = false
            }
            is GrblEvent.Message -> {
                // A startup banner means the controller reset and lost its home.
                if (e.text.startsWith("Grbl ")) homedThisSession = false
            }
            is GrblEvent.Console -> log(e.line, e.sent)
            GrblEvent.Disconnected -> {
                // Read before connectionState is overwritten below, so the alert appears only when
                // a live connection dropped, not when a connect attempt failed.
                val wasConnected = connectionState == ConnectionState.Connected
                // Detaching the listener first means this connection's events no longer reach
                // handle.
                connection?.let {
                    it.onEvent = null
                    it.shutdown()
                }
                connection = null
                status = null
                homedThisSession = false
                connectionState = ConnectionState.Failed("The laser was disconnected.")
                jobState = JobState.Idle
                if (wasConnected) showDisconnectedAlert = true
            }
        }
    }

    /** Scrollback cap: the console only keeps the most recent 500 lines. */
    fun log(text: String, sent: Boolean = false) {
        console += ConsoleLine(text, sent)
        // Drops the oldest lines: at 501 lines, removeRange(0, 1) removes one line, leaving 500.
        if (console.size > 500) console.removeRange(0, console.size - 500)
    }

    fun applyFix(problem: GrblSettings.SetupProblem) {
        val conn = connection ?: return
        val fix = problem.fix ?: return
        scope.launch {
            try {
                conn.send(fix, 60.0)
            } catch (e: Exception) {
                lastError = e.message
            }
        }
    }

    /**
     * Clears a work offset left on the laser by another program, which would shift every burn,
     * and logs it only when one was actually cleared.
     */
    private suspend fun clearLeftoverOffsets(conn: GrblConnection) {
        // A null result means no offset was cleared, so nothing is logged.
        val offsets = conn.clearLeftoverWorkOffsets() ?: return
        log(
            "Cleared a work offset (X %.1f mm, Y %.1f mm) left on the laser by another program. It shifted every burn by that much; burns now land where you place them."
                .format(java.util.Locale.ROOT, offsets.x, offsets.y),
        )
    }

    fun home() {
        scope.launch { homeAndWait() }
    }

    /**
     * Whether the current machine still needs homing: only machines that support homing can
     * need it, and only until they have been homed this session.
     */
    val needsHome: Boolean get() = profile.supportsHoming && !homedThisSession

    /**
     * Home, and wait for it to finish. Returns true once the laser knows where it is.
     * Without a connection, or while a home is already running, returns whether the
     * machine was homed this session; returns false if homing failed.
     */
    suspend fun homeAndWait(showFocusTip: Boolean = true): Boolean {
        val conn = connection ?: return homedThisSession
        // A second caller while homing is running does not send another home; it gets the current
        // homed flag instead.
        if (homing) return homedThisSession
        alarmMessage = null
        homing = true
        return try {
            conn.send("\$H", 60.0)
            homedThisSession = true
            clearLeftoverOffsets(conn)
            // The flag is stored before the guide is shown, so the focus guide appears once per
            // user, not once per session.
            if (showFocusTip && !prefs.getBoolean("seenFocusGuide", false)) {
                prefs.putBoolean("seenFocusGuide", true)
                showFocusGuide = true
            }
            true
        } catch (e: Exception) {
            lastError = e.message
            false
        } finally {
            homing = false
        }
    }

    fun homeThenBurn(continuing: Boolean = false) {
        scope.launch {
            if (needsHome) {
                log("Homing first, so the burn lands where you placed it\u2026")
                // If homing failed, the burn is not started.
                if (!homeAndWait(false)) return@launch
            }
            if (continuing) continueInterrupted() else startJob()
        }
    }

    var showAimCalibration by mutableStateOf(false)

    var aimMarkAt by mutableStateOf<Pair<Double, Double>?>(null)

    /** Saved aim correction (dx, dy), persisted in the preferences. */
    var aimOffset by mutableStateOf(
        prefs.getDouble("aimOffsetX", 0.0) to prefs.getDouble("aimOffsetY", 0.0),
    )
        private set

    fun setAimOffset(dx: Double, dy: Double) {
        aimOffset = dx to dy
        prefs.putDouble("aimOffsetX", dx)
        prefs.putDouble("aimOffsetY", dy)
    }

    /** Forgets the measuring mark and the saved aim correction. */
    fun resetAim() {
        aimMarkAt = null
        setAimOffset(0.0, 0.0)
    }
}
