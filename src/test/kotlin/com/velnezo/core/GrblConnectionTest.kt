/*
 * Tests GrblConnection against FakeGrbl, an in-memory controller. The fake records every line,
 * counts resets, tracks how many bytes and lines wait unanswered, and answers on a single worker
 * thread. talk opens a connection over the fake, collects its events, runs the test body under an
 * 8-second timeout and always shuts the connection down. The tests cover the serial handshake and
 * buffered streaming, line-by-line network streaming, errors and alarms that stop a job, and
 * resending garbled lines while matching late answers to their commands.
 */
package com.velnezo.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/** An in-memory GRBL controller: `?` is answered at once; lines are worked through in order, each taking
 *  [lineMillis], and answered by [reply] (lines joined by \n; "" for no answer). */
private class FakeGrbl(private val lineMillis: Long = 0, private val reply: (String) -> String = ::grblReply) : ByteTransport {
    override var isOpen = false
    override val lastError: String? = null
    override var onData: ((ByteArray) -> Unit)? = null
    override var onClose: (() -> Unit)? = null
    /**
     * Every complete line received, in arrival order; the tests check what was actually sent here.
     */
    val lines = CopyOnWriteArrayList<String>()
    val resets = AtomicInteger()
    /**
     * Bytes accepted but not yet answered, each line counting its length plus one for the newline.
     */
    private val waitingBytes = AtomicInteger()
    /**
     * Lines accepted but not yet answered.
     */
    private val waitingLines = AtomicInteger()
    /**
     * The peak counts, which the tests compare with the controller's buffer size.
     */
    @Volatile var mostBytes = 0
    @Volatile var mostLines = 0
    /**
     * Collects characters until a newline closes the line.
     */
    private val partial = StringBuilder()
    /**
     * A single daemon thread works the lines strictly in order, so answers come back in send order
     * and never keep the JVM alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "fake-grbl").apply { isDaemon = true } }

    override fun open() { isOpen = true }
    override fun close() { if (isOpen) { isOpen = false; onClose?.invoke() } }
    override fun write(data: ByteArray) {
        // Each byte is read as a char. A ? or a reset byte acts at once without entering the line,
        // as real-time commands do.
        for (b in data) when (val c = b.toInt().toChar()) {
            '?' -> say("<Idle|MPos:12.500,-3.000,0.000|FS:0,0>")
            '\u0018' -> resets.incrementAndGet()
            '\n' -> { accept(partial.toString()); partial.setLength(0) }
            else -> partial.append(c)
        }
    }

    private fun accept(line: String) {
        lines += line
        // The counts rise before the worker runs, so the peaks show what was waiting at the moment
        // of sending.
        mostBytes = maxOf(mostBytes, waitingBytes.addAndGet(line.length + 1))
        mostLines = maxOf(mostLines, waitingLines.incrementAndGet())
        worker.execute {
            if (lineMillis > 0) Thread.sleep(lineMillis)
            // The counts fall before the reply goes out, so a line sent in response to that reply
            // is counted against the emptied buffer.
            waitingBytes.addAndGet(-(line.length + 1)); waitingLines.decrementAndGet()
            // An empty reply sends nothing and leaves the command unanswered.
            reply(line).takeIf { it.isNotEmpty() }?.let(::say)
        }
    }

    /**
     * Replies end in CRLF, and embedded newlines become CRLF too.
     */
    fun say(text: String) { onData?.invoke((text.replace("\n", "\r\n") + "\r\n").toByteArray()) }
}

private fun grblReply(line: String): String = when (line) {
    "\$I" -> "[VER:1.1h.20190825:Artilume T1]\n[OPT:V,15,100]\nok"
    "\$\$" -> "\$22=1\n\$30=1000\n\$32=0\n\$110=6000\n\$130=150.000\n\$131=200.000\nok"
    "\$#" -> "[G54:5.000,-2.000,0.000]\n[G92:0.000,0.000,0.000]\n[TLO:0.000]\nok"
    else -> "ok"
}

/**
 * Each test is capped at 30 seconds, on top of talk's 8-second limit.
 */
@Timeout(30)
class GrblConnectionTest {
    private fun talk(grbl: FakeGrbl, network: Boolean = false, block: suspend (GrblConnection, List<GrblEvent>) -> Unit) {
        // A network link gets a host:port name and a serial link gets a device path.
        val conn = GrblConnection(grbl, if (network) "fake:23" else "/dev/fake", network)
        val events = CopyOnWriteArrayList<GrblEvent>()
        // The listener is set before open, so events from the handshake are captured too.
        conn.onEvent = { events += it }
        try {
            runBlocking { withTimeout(8000) { conn.open(); block(conn, events) } }
        } finally {
            // This runs even when the body or the timeout throws.
            conn.shutdown()
        }
    }

    @Test
    fun serialLinkHandshakesStreamsBufferedAndClearsOffsets() {
        val grbl = FakeGrbl(lineMillis = 25)
        talk(grbl) { conn, events ->
            assertTrue(conn.awaitStatus(2.0))
            val status = events.filterIsInstance<GrblEvent.Status>().first().status
            assertEquals(Triple(GrblStatus.State.IDLE, 12.5, -3.0), Triple(status.state, status.machineX, status.machineY))
            assertTrue("Artilume T1" in conn.buildInfo(2.0))
            assertEquals(100, conn.rxBufferSize)
            // The settings hold $32=0, so the only problem reported carries the fix $32=1.
            assertEquals(listOf("\$32=1"), conn.settings(2.0).setupProblems.map { it.fix })

            val cleared = conn.clearLeftoverWorkOffsets()
            // The fake's G54 offset of 5, -2 is returned as the offset that was cleared.
            assertEquals(5.0 to -2.0, cleared?.x to cleared?.y)
            // Clearing reads $#, zeroes G54 with G10 L2 P1, and then cancels G92 with G92.1.
            assertEquals(listOf("\$#", "G10 L2 P1 X0 Y0", "G92.1"), grbl.lines.takeLast(3))

            // The trailing comment and empty line are neither sent nor counted, so progress ends
            // at 20 of 20.
            val program = (1..20).map { "G1 X$it Y${it % 7} S500 F1200" } + listOf("; end", "")
            var progress = 0 to 0
            conn.stream(program) { sent, total -> progress = sent to total }
            assertEquals(20 to 20, progress)
            assertEquals(program.take(20), grbl.lines.takeLast(20))
            // Several lines wait in the controller's 100-byte buffer, never more than it holds.
            assertTrue(grbl.mostBytes in 50..99, "${grbl.mostBytes} bytes in the buffer")
            // Nothing is left awaiting an answer once stream returns.
            assertEquals(0, conn.inFlight)
        }
    }

    @Test
    fun networkLinkStreamsOneLineAtATime() {
        // G0 X1 is answered with a status report and ok glued together on one line.
        val grbl = FakeGrbl(lineMillis = 3) { line -> if (line == "G0 X1") "<Run|MPos:1.000,0.000,0.000|FS:600,0>ok" else grblReply(line) }
        talk(grbl, network = true) { conn, events ->
            conn.buildInfo(2.0)
            assertEquals(64, conn.rxBufferSize)
            assertEquals(GrblConnection.StreamMode.LineByLine(3), conn.defaultStreamMode)
            val progress = mutableListOf<Int>()
            conn.stream(listOf("G0 X1", "G1 X2 F600", "G1 X3", "M5 S0")) { sent, _ -> progress += sent }
            // Progress is reported once per line, in order.
            assertEquals(listOf(1, 2, 3, 4), progress)
            // At most one line was ever waiting, so each line went out only after the previous one
            // was answered.
            assertEquals(1, grbl.mostLines)
            // A status glued to the answer is still read as a status.
            assertTrue(events.any { it is GrblEvent.Status && it.status.state == GrblStatus.State.RUN })
        }
    }

    @Test
    fun rejectedLinesAndAlarmsStopTheJob() {
        val rejecting = FakeGrbl { line -> if (line == "G1 X999") "error:15" else "ok" }
        talk(rejecting) { conn, _ ->
            assertEquals(15, assertFailsWith<GrblError.MachineError> { conn.send("G1 X999", 2.0) }.code)
            // A rejection in the middle of a stream throws and leaves nothing in flight.
            assertFailsWith<GrblError.MachineError> { conn.stream(listOf("G0 X0", "G1 X999", "G0 X5")) }
            assertEquals(0, conn.inFlight)
            // Across both failures, exactly one soft reset was sent.
            assertEquals(1, rejecting.resets.get())
        }
        val alarming = FakeGrbl { line -> if (line == "G1 X500") "ALARM:2" else "ok" }
        talk(alarming) { conn, events ->
            val e = assertFailsWith<GrblError.Alarm> { conn.stream(listOf("G1 X500", "G0 X0"), GrblConnection.StreamMode.LineByLine(3)) }
            // ALARM:2 throws Alarm with code 2 and is also posted as an event.
            assertEquals(2, e.code)
            assertTrue(GrblEvent.Alarm(2) in events)
            assertEquals(0, conn.inFlight)
            assertEquals(1, alarming.resets.get())
        }
        val closed = GrblConnection(FakeGrbl(), "/dev/fake", false)
        // A connection that was never opened refuses to send and throws NotConnected.
        try { assertFailsWith<GrblError.NotConnected> { runBlocking { closed.send("G0") } } } finally { closed.shutdown() }
    }

    @Test
    fun garbledLinesAreResentAndLateAnswersKeepTheirCommand() {
        val tries = ConcurrentHashMap<String, Int>()
        val grbl = FakeGrbl { line ->
            val n = tries.merge(line, 1, Int::plus)!!
            // error:1 and error:2 are treated as garbled and resent, while error:20 is a genuine
            // rejection.
            when (line) {
                "G1 X2" -> if (n <= 2) "error:2" else "ok"   // garbled twice, then taken
                "G1 X3" -> "error:1"                          // always garbled
                "G1 X4" -> "error:20"                         // a real rejection
                "G4 P9", "G4 P8" -> ""                        // answered late, with the next line
                "\$I" -> "ok\n" + grblReply(line)
                "G0 X1" -> "error:9\nok"
                else -> "ok"
            }
        }
        talk(grbl, network = true) { conn, _ ->
            conn.stream(listOf("G1 X1", "G1 X2", "G1 X5"))
            // Two garbled answers and then an ok make three arrivals.
            assertEquals(3, tries["G1 X2"])
            assertEquals(1, assertFailsWith<GrblError.MachineError> { conn.stream(listOf("G1 X3")) }.code)
            assertEquals(4, tries["G1 X3"])   // sent, then resent three times
            // error:20 is not garbled, so it fails at once without a resend.
            assertFailsWith<GrblError.MachineError> { conn.stream(listOf("G1 X4")) }
            assertEquals(1, tries["G1 X4"])
            // Codes 1, 2 and 3 count as garbled; 0 and 4 do not.
            assertEquals(listOf(false, true, true, true, false), (0..4).map { GrblConnection.isGarbled(it) })

            // G4 P9 gets no answer, so the send times out after 0.2 s while the command stays
            // pending.
            assertFailsWith<GrblError.Timeout> { conn.send("G4 P9", 0.2) }
            // The late error:9 belongs to G4 P9, so G0 X1 gets its own ok.
            assertEquals(emptyList(), conn.send("G0 X1", 2.0))
            // A forgotten command's late ok is passed over, so \$I still gets its own answer.
            assertFailsWith<GrblError.Timeout> { conn.send("G4 P8", 0.2) }
            conn.forgetUnanswered()
            assertTrue("Artilume T1" in conn.buildInfo(2.0))
        }
    }
}
