package com.velnezo.desktop

import com.velnezo.core.GrblConnection
import com.velnezo.core.GrblSettings
import com.velnezo.core.LaserReport
import com.velnezo.core.MachineDetector
import com.velnezo.desktop.platform.SerialTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState(val scope: CoroutineScope) {
    // The detected laser's GRBL build line, captured at detect time.
    private var laserBuildInfo: String? = null

    private var connection: GrblConnection? = null

    fun connect() {
        // A second Connect while a search is running is ignored, so only one search runs at a
        // time.
        if (connectionState == ConnectionState.Searching) return
        // The state is set before the coroutine starts, so a click arriving before it runs still
        // sees Searching.
        connectionState = ConnectionState.Searching
        scope.launch {
            // A faked network laser (dev/test) is probed at its given host:port first.
            val faked = System.getProperty("velnezo.fakeLaser")?.split(":")
                ?.let { if (it.size == 2) MachineDetector.detectNetwork(listOf(it[0] to it[1].toInt())) else null }
            // A faked laser that answered skips the detection loop entirely, and the baud stays
            // 115200.
            var found = faked
            // Only a serial detection changes this baud, and the log names the baud only when it
            // differs from 115200.
            var baud = 115200
            // Try serial detection, then the network, up to three times with a 1.5 s wait
            // between attempts, stopping as soon as a laser is found.
            repeat(3) { attempt ->
                if (found != null) return@repeat
                // The first attempt runs at once, so three failed attempts add at most 3 s of
                // waiting.
                if (attempt > 0) delay(1500)
                SerialTransport.detect()?.let {
                    found = it.first
                    baud = it.second
                }
                // The network is probed only when no serial port answered in this attempt.
                if (found == null) found = MachineDetector.detectNetwork()
            }
            val m = found ?: run {
                // Nothing answered. A present serial port means the laser is plugged in but
                // silent, so that case is reported along with the described ports.
                val present = SerialTransport.candidatePorts().isNotEmpty()
                if (present) {
                    LaserReporter.send(
                        prefs, LaserReport(LaserReport.Event.NO_ANSWER, ports = SerialTransport.describedPorts())
                    )
                }
                connectionState = ConnectionState.Failed(
                    if (present) "The laser is plugged in but didn't answer. If CutLabX, " +
                        "LightBurn or LaserGRBL is open, close it: only one app can talk to " +
                        "the laser at a time. Otherwise switch the laser off and on, then " +
                        "click Connect."
                    else "No laser found. Check the USB cable (or join the laser's Wi-Fi) " +
                        "and that the laser is switched on."
                )
                return@launch
            }
            // A host:port address is a network laser; anything else is a serial port.
            val conn = if (":" in m.port && !m.port.startsWith("/")) {
                val (h, p) = m.port.split(":"); GrblConnection.tcp(h, p.toInt())
            } else SerialTransport.connection(m.port, baud)
            // Laser events are handled on the app scope.
            conn.onEvent = { e ->
                scope.launch { handleLaserEvent(e) }
            }
            // Any throw from here to the end of the block, including from the commit steps, closes
            // the link and fails the connect.
            runCatching {
                withContext(Dispatchers.IO) { conn.openConnection() }
                conn.awaitStatus(MachineDetector.statusWaitSeconds)
                // An empty line goes out first; its failure is ignored.
                runCatching { conn.send("", 1.0) }
                // The build line is optional: on failure drop the unanswered request and go on.
                val buildInfo = runCatching { conn.buildInfo(4.0) }
                if (buildInfo.isFailure) conn.forgetUnanswered()
                val settings = runCatching { conn.settings(6.0) }.getOrElse {
                    // Unreadable settings only fail the connect when detection saw a build line;
                    // otherwise the connect goes on with empty settings.
                    conn.forgetUnanswered()
                    if (m.buildInfo.isNotEmpty()) throw it
                    GrblSettings()
                }
                // Commit to this laser: store everything, select the laser and go Connected.
                connection = conn
                portPath = m.port
                recognised = m.recognised
                hideAddLaserBanner = false
                setLaserSettings(settings)
                laserBuildInfo = m.buildInfo
                // A recognised laser always uses the detected profile. Otherwise the user's chosen
                // laser wins, and the detected profile is used when none is chosen.
                val pick = if (m.recognised) m.profile else chosenLaser ?: m.profile
                useLaser(pick)
                setupWarnings = settings.setupProblems
                connectionState = ConnectionState.Connected
                // Network links get a silence limit once the handshake is done.
                if (conn.isNetwork()) conn.setSilenceLimit(10.0)
                // Polling starts only after the state is Connected and any silence limit is set.
                conn.startPolling()
                log(
                    "Connected: ${profile.displayName} on ${m.port}" +
                        if (baud != 115200) " at $baud baud" else ""
                )
                reportLaser(LaserReport.Event.CONNECTED)
                clearLeftoverOffsets(conn)
                // Paint the persisted material onto the newly applied profile.
                applyMaterial()
            }.onFailure {
                // Close the half-open link and show why the connect failed.
                conn.shutdown()
                connectionState = ConnectionState.Failed(it.message ?: "Couldn't connect.")
            }
        }
    }
}
