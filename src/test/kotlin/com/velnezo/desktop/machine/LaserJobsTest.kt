package com.velnezo.desktop.machine

import com.velnezo.core.GrblCodes
import com.velnezo.core.GrblConnection
import com.velnezo.core.GrblStatus
import com.velnezo.core.JobResume
import com.velnezo.core.MachineDetector
import com.velnezo.core.TcpTransport
import com.velnezo.desktop.AppState
import com.velnezo.desktop.JobState
import com.velnezo.desktop.StandIn
import com.velnezo.desktop.freshState
import com.velnezo.desktop.jobDocument
import com.velnezo.desktop.onMain
import com.velnezo.desktop.square
import com.velnezo.desktop.waitUntil
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/** Machine jobs through AppState against the laser stand-in, as the window runs them (on its Main thread). */
@Timeout(60)
class LaserJobsTest {
    @TempDir
    lateinit var dir: File

    private val opened = mutableListOf<AutoCloseable>()
    private val states = mutableListOf<AppState>()
    /**
     * Read once when the test class is built, so tearDown can put back the journal directory a
     * test replaces.
     */
    private val journalDir = System.getProperty("velnezo.journalDir")

    private fun laser(vararg options: String) = StandIn(dir, *options).also { opened += it }

    private fun state(node: String) = freshState("machine/$node").also {
        states += it
        // Laser info sharing and burn notices are turned off for every state here.
        it.shareLaserInfo(false)
        it.burnShout(false)
    }

    /** Connect as the Connect button does, with the stand-in as the faked network laser. */
    private fun connected(laser: StandIn, node: String): AppState {
        // Set before the AppState is built and connected; tearDown clears all three.
        System.setProperty("velnezo.fakeLaser", "127.0.0.1:${laser.port}")
        System.setProperty("velnezo.uploadPort", "${laser.httpPort}")
        System.setProperty("velnezo.hotspot", "127.0.0.1")
        val s = state(node)
        onMain { s.connect() }
        waitUntil { s.isConnected }
        return s
    }

    /** A USB-serial link as connect() sets one up (buffered streaming, the burn journal), over TCP to the stand-in. */
    private fun AppState.plugIn(laser: StandIn) = runBlocking {
        val conn = GrblConnection(TcpTransport("127.0.0.1", laser.port), "/dev/ttyUSB0", isNetwork = false)
        // Events are handled on the AppState's own scope, the way connect arranges it.
        conn.onEvent = { e -> scope.launch { handle(e) } }
        // open does blocking I/O, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) { conn.open() }
        runCatching { conn.buildInfo(4.0) } // optional, as on connect: a busy laser refuses it
        connection = conn
        conn.startPolling()
    }

    @AfterEach
    fun tearDown() {
        // runCatching keeps one failed disconnect from stopping the rest of the cleanup, and
        // cancelling the scope stops any burn still being watched.
        states.forEach { runCatching { it.disconnect() }; it.scope.cancel() }
        opened.forEach { it.close() }
        listOf("velnezo.fakeLaser", "velnezo.uploadPort", "velnezo.hotspot").forEach(System::clearProperty)
        journalDir?.let { System.setProperty("velnezo.journalDir", it) }
    }

    @Test
    fun detectsTheStandIn() = runBlocking {
        // Binding a loopback port and closing it at once gives a port that refuses connections.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val laser = laser()
        // The first endpoint that answers wins; one that refuses the connection is passed over.
        val found = MachineDetector.detectNetwork(listOf("127.0.0.1" to closed, "127.0.0.1" to laser.port))
        assertNotNull(found)
        assertEquals("127.0.0.1:${laser.port}", found.port)
        assertTrue("[VER:1.1h" in found.buildInfo)
        assertFalse(found.recognised)
        assertTrue("\$I" in laser.lines())
    }

    @Test
    fun burnsATwoItemDocument() {
        val laser = laser("--speedup", "3") // the app watches an SD-card burn once a second: it must see it run
        val s = connected(laser, "burn")
        val job = onMain {
            s.square(10.0, 10.0, 20.0)
            s.addShape(true)
            s.homeThenBurn()
            // The lines are generated from the same jobDocument, to compare with what the laser
            // received.
            s.generator().generate(s.jobDocument).lines
        }
        waitUntil { s.console.any { it.text.startsWith("Job finished") } }
        val log = laser.lines()
        // Homed first, then the job went to the SD card line by line, in order, and was started from there.
        val run = log.indexOf("\$SD/Run=/job.nc")
        assertTrue(log.indexOf("\$H") in 0 until run - job.size)
        assertEquals(job, log.subList(run - job.size, run))
        assertNull(onMain { s.lastError })
        waitUntil { s.jobState == JobState.Idle && s.status?.state == GrblStatus.State.IDLE }
    }

    @Test
    fun pausesResumesAndStops() {
        val laser = laser()
        val s = connected(laser, "pause")
        onMain { s.square(10.0, 10.0, 100.0); s.homeThenBurn() } // 400 mm at 1500 mm/min: 16 s
        waitUntil { s.status?.state == GrblStatus.State.RUN && s.jobState is JobState.Running }
        onMain { s.pause() }
        waitUntil { s.status?.state == GrblStatus.State.HOLD }
        val at = onMain { s.status!!.machineX to s.status!!.machineY }
        Thread.sleep(1500) // the burn watches the laser's status once a second
        onMain {
            assertEquals(JobState.Paused, s.jobState)
            assertEquals(at, s.status!!.machineX to s.status!!.machineY)
            s.resume()
        }
        waitUntil { s.status?.state == GrblStatus.State.RUN }
        onMain {
            assertTrue(s.jobState is JobState.Running)
            s.stop()
        }
        // A reset while moving: the laser drops its job and locks; the app wants a home before the next burn.
        waitUntil { s.status?.state == GrblStatus.State.ALARM }
        onMain {
            // After the reset no SD progress is reported, the job state is back to Idle, and the
            // session counts as unhomed.
            assertNull(s.status!!.sdProgress)
            assertEquals(JobState.Idle, s.jobState)
            assertFalse(s.homedThisSession)
            assertNull(s.lastError)
        }
    }

    @Test
    fun alarmThenHomeUnlocks() {
        val laser = laser("--speedup", "20", "--alarm-after", "2")
        val s = connected(laser, "alarm")
        onMain { s.square(10.0, 10.0, 20.0); s.home() }
        waitUntil { s.homedThisSession }
        onMain { s.frame() }
        // The laser hits a limit as the frame's second move starts: the banner says so, the machine is locked.
        waitUntil { s.alarmMessage == GrblCodes.alarm(1) && s.status?.state == GrblStatus.State.ALARM }
        onMain {
            assertFalse(s.homedThisSession)
            s.home()
        }
        waitUntil { s.homedThisSession && s.status?.state == GrblStatus.State.IDLE }
        // The last $ command, apart from the $# query, is the second $H.
        assertEquals("\$H", laser.lines().last { it.startsWith("$") && it != "\$#" })
    }

    @Test
    fun interruptedBurnContinuesFromItsJournal() {
        val laser = laser("--speedup", "5")
        // Set before state() builds the AppState, so its journal lives in the temporary directory.
        System.setProperty("velnezo.journalDir", File(dir, "journal").path)
        val a = state("crash")
        a.plugIn(laser)
        val job = onMain {
            a.square(10.0, 10.0, 60.0)
            a.addShape(true)
            a.startJob()
            // The journal-backed stream sends JobResume.commands of the generated lines, and these
            // are compared with the log below.
            JobResume.commands(a.generator().generate(a.jobDocument).lines)
        }
        // Waiting for at least 20 confirmed lines makes sure the burn is well under way before the
        // app stops.
        waitUntil { (a.journal.load()?.confirmed ?: 0) >= 20 }
        // The app dies mid-burn: nothing more is sent, nothing is cleaned up.
        a.scope.cancel()
        a.connection!!.shutdown()
        val streamed = laser.lines().let { it.drop(it.indexOf("\$I") + 1) }
        assertEquals(job.take(streamed.size), streamed) // streamed in order...
        assertFalse("receive buffer full" in laser.err.readText()) // ...never more than its buffer holds

        val b = state("restart")
        // A new AppState on another node still finds the interrupted record, because the journal
        // directory property is unchanged.
        val rec = assertNotNull(onMain { b.interrupted })
        assertNotNull(rec.lastX) // where the head was, from its status
        // The plan picks a restart index from the confirmed count and the last head position; it
        // must be past the start.
        val plan = assertNotNull(JobResume.plan(b.journal.lines(), rec.confirmed, rec.lastX, rec.lastY))
        assertTrue(plan.fromIndex > 0)
        b.plugIn(laser)
        waitUntil { b.status?.state == GrblStatus.State.IDLE } // the laser finishes what it had taken
        onMain { b.homeThenBurn(continuing = true) }
        waitUntil { b.console.any { it.text.startsWith("Job (continued from") && "finished" in it.text } }
        val log = laser.lines()
        // Skips $H and the one line sent after it; the rest must equal the plan's lines and end
        // with the job's last command.
        val resumed = log.subList(log.lastIndexOf("\$H") + 2, log.size)
        assertEquals(plan.lines, resumed)
        assertEquals(job.last(), resumed.last())
        onMain {
            // A finished continued burn clears both the interrupted record and the saved journal.
            assertNull(b.interrupted)
            assertNull(b.journal.load())
        }
    }
}
