package com.velnezo.core

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The conversation with the laser: GRBL's own protocol, spoken over whatever
 * [ByteTransport] it was given (USB or Wi-Fi).
 *
 * Everything that touches GRBL goes through this class, so the rules exist in
 * exactly one place:
 *  • lines are sent only as the controller makes room for them
 *  • an answer ("ok"/"error") always belongs to the oldest unanswered command
 *  • status is asked for at steady intervals; a machine that goes silent is a
 *    machine that is lost
 */
class GrblConnection(
    private val port: ByteTransport,
    val path: String,
    val isNetwork: Boolean
) {
    /** The byte budget of the controller's input buffer, learned during [buildInfo]. */
    @Volatile
    var rxBufferSize = 128
        private set

    /** The budget to use on a network link. */
    var networkWindow = 64

    // All of the connection's state is touched on this one thread.
    private val queue = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "grbl.connection").apply { isDaemon = true }
    }
    @Volatile
    private var queueThread: Thread? = null

    private var lineBuffer = ByteArray(0)

    /** A command we have sent and not yet heard back about, in the order sent. */
    private class Pending(
        val command: String,
        val bytes: Int,
        var completion: ((Result<List<String>>) -> Unit)?,
    ) {
        val lines = mutableListOf<String>()
        var timedOut = false
    }

    private val pending = ArrayDeque<Pending>()

    private var pollTimer: ScheduledFuture<*>? = null
    private var failure: GrblError? = null
    private var lastHeard = System.nanoTime()
    private var silenceLimitSeconds = 0.0

    @Volatile
    var onEvent: ((GrblEvent) -> Unit)? = null

    @Volatile
    private var heardStatus = false
    private var lastAnswer = System.nanoTime()
    private var lastIdle: Long? = null
    private var lastStallAsk = 0L
    /** Answers still to come for commands that [forgetUnanswered] gave up on. */
    private var lateAnswers = 0

    init {
        // The first task records the thread that every later task runs on, for sync to recognise.
        queue.execute { queueThread = Thread.currentThread() }
        port.onData = { d -> queue.execute { receive(d) } }
        port.onClose = { queue.execute { handleClose() } }
    }

    val isConnected: Boolean get() = port.isOpen

    /** How many commands are still waiting for an answer. */
    val inFlight: Int get() = sync { pending.size }

    val disconnectReason: String? get() = port.lastError

    /** Run [block] on the connection's thread and wait for its result. */
    private fun <T> sync(block: () -> T): T =
        if (Thread.currentThread() == queueThread) block() else queue.submit(Callable { block() }).get()

    // ── Opening and closing ──────────────────────────────────────────────

    fun open() = port.open()

    fun close() {
        sync {
            pollTimer?.cancel(false)
            pollTimer = null
            port.close()
        }
    }

    fun shutdown() {
        close()
        // close() has already run on the connection's thread before the executor stops taking
        // work.
        queue.shutdown()
    }

    // ── What you can say to the machine ──────────────────────────────────

    /** Ask for a status report. A real-time byte, so it never waits behind the
     * controller's queue. */
    fun requestStatus() = realtime('?'.code)

    /** Pause motion now. A real-time byte; outruns any queue. */
    fun feedHold() = realtime('!'.code)

    /** Carry on after a hold or a door. */
    fun resume() = realtime('~'.code)

    /** Stop everything now with a soft reset; every command still waiting for an
     * answer fails as cancelled. */
    fun softReset() {
        queue.execute {
            // A failed write still fails every waiting command.
            runCatching { port.write(byteArrayOf(0x18)) }
            failAll(GrblError.Cancelled)
        }
    }

    private fun realtime(b: Int) {
        queue.execute {
            runCatching { port.write(byteArrayOf(b.toByte())) }
        }
    }

    /** Seconds without a byte from the machine before the link counts as lost;
     * zero means never. */
    var silenceLimit: Double
        get() = sync { silenceLimitSeconds }
        set(v) {
            queue.execute {
                silenceLimitSeconds = v
                // The new limit counts from now, not from whenever a byte was last heard.
                lastHeard = System.nanoTime()
            }
        }

    /**
     * Ask for status at steady intervals. If a [silenceLimit] is set and nothing has
     * been heard for longer than that, the link is treated as lost and closed.
     */
    fun startPolling(intervalSeconds: Double = 0.25) {
        queue.execute {
            pollTimer?.cancel(false)
            lastHeard = System.nanoTime()
            // The interval is never less than 5 ms.
            val ms = (intervalSeconds * 1000).toLong().coerceAtLeast(5L)
            pollTimer = queue.scheduleAtFixedRate({
                val quiet = (System.nanoTime() - lastHeard) / 1e9
                if (silenceLimitSeconds > 0.0 && quiet > silenceLimitSeconds) {
                    onEvent?.invoke(GrblEvent.Message("VelneZo: the laser stopped answering for ${quiet.toInt()} s — treating the link as lost"))
                    // Closing the port leads to handleClose, which fails every waiting command.
                    port.close()
                } else {
                    runCatching { port.write(byteArrayOf('?'.code.toByte())) }
                }
            }, 0, ms, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Keep asking for status until a report arrives or the timeout runs out.
     * Returns whether one was heard.
     */
    suspend fun awaitStatus(timeoutSeconds: Double): Boolean {
        val end = System.nanoTime() + (timeoutSeconds * 1e9).toLong()
        // True at once if any report has ever been heard on this connection.
        while (!heardStatus && System.nanoTime() < end) {
            requestStatus()
            delay(250)
        }
        return heardStatus
    }

    /** Give up on the commands that timed out, without losing track of the ones
     * that are still coming back. */
    fun forgetUnanswered() {
        // Entries still waiting keep their place, so the answers still coming back go to them. The
        // forgotten ones are still answered in turn, so those late answers are counted and passed over.
        queue.execute { lateAnswers += pending.count { it.timedOut }; pending.removeAll { it.timedOut } }
    }

    /** Ask the controller what it is ($I). Its [OPT:] line gives the size of the
     * input buffer. */
    suspend fun buildInfo(timeoutSeconds: Double = 10.0): String {
        val lines = send("\$I", timeoutSeconds)
        lines.firstOrNull { it.startsWith("[OPT:") }?.let { opt ->
            val parts = opt.drop(5).dropLast(1).split(",")
            parts.getOrNull(2)?.toIntOrNull()?.let { size ->
                rxBufferSize = if (isNetwork) minOf(size, networkWindow) else size
            }
        }
        return lines.joinToString("\n")
    }

    /** Read the controller's settings ($$). */
    suspend fun settings(timeoutSeconds: Double = 10.0): GrblSettings =
        GrblSettings.parse(send("\$\$", timeoutSeconds).joinToString("\n"))

    // ── Sending, and finding out how it went ─────────────────────────────

    /** Queue something without waiting for its answer. */
    fun sendWithoutWaiting(command: String) {
        queue.execute { enqueue(command, null) }
    }

    /**
     * Send one command and learn what GRBL answered. A rejected line fails with
     * [GrblError.MachineError]; no answer in time fails with [GrblError.Timeout].
     */
    suspend fun send(command: String, timeoutSeconds: Double = 10.0): List<String> =
        suspendCancellableCoroutine { cont ->
            queue.execute {
                if (!port.isOpen) {
                    cont.resumeWithException(GrblError.NotConnected)
                    return@execute
                }
                // Both the answer and the timeout run on the connection's thread, so this plain
                // flag is enough to resume at most once.
                var done = false
                val entry = enqueue(command) { result ->
                    if (!done) {
                        done = true
                        result.fold({ cont.resume(it) }, { cont.resumeWithException(it) })
                    }
                }
                // No answer in time: stop waiting for it.
                queue.schedule(Runnable {
                    if (!done) {
                        done = true
                        // The entry stays queued so a late "ok" still pops it and later answers
                        // stay matched to their commands. Dropping the completion keeps that late
                        // answer from resuming a second time.
                        entry.completion = null
                        entry.timedOut = true
                        cont.resumeWithException(GrblError.Timeout(command))
                    }
                }, (timeoutSeconds * 1000).toLong(), TimeUnit.MILLISECONDS)
            }
        }

    val defaultStreamMode: StreamMode
        get() = if (isNetwork) StreamMode.LineByLine(retries = 3) else StreamMode.Buffered

    /**
     * Stream a program. Comments and blank lines are dropped.
     *
     * [StreamMode.Buffered] keeps the controller's input buffer full and waits at the
     * end until every line is answered. [StreamMode.LineByLine] waits for each line's
     * answer and resends a garbled line a few times. Any failure aborts the job.
     */
    suspend fun stream(
        lines: List<String>,
        mode: StreamMode? = null,
        progress: ((Int, Int) -> Unit)? = null
    ) {
        // Text after the first ';' is dropped. Lines that leave nothing are skipped.
        val commands = lines.map { it.split(";", limit = 2)[0].trim() }.filter { it.isNotEmpty() }
        sync {
            // A failure left over from an earlier job must not abort this one.
            failure = null
            lastAnswer = System.nanoTime()
        }
        val m = mode ?: defaultStreamMode

        if (m is StreamMode.LineByLine) {
            val clock = MotionClock()
            for ((index, command) in commands.withIndex()) {
                coroutineContext.ensureActive()
                // Allow for the motion still queued ahead of this line, plus its own.
                val backlog = clock.secondsLeft()
                clock.add(command)
                // Allow 20 s plus the motion queued ahead and this line's own motion, as the clock
                // counts them.
                val wait = 20.0 + backlog + clock.lastMoveSeconds

                var attempt = 0
                while (true) {
                    try {
                        send(command, wait)
                        break
                    } catch (e: GrblError.MachineError) {
                        // A garbled line is sent again at most retries times. With 3, that makes 4
                        // tries in all.
                        if (isGarbled(e.code) && attempt < m.retries) {
                            attempt++
                            onEvent?.invoke(GrblEvent.Message("VelneZo: resent a garbled line ($command, try ${attempt + 1})"))
                        } else throw abortJob(e)
                    } catch (e: GrblError) {
                        throw abortJob(e)
                    }
                }
                progress?.invoke(index + 1, commands.size)
            }
            return
        }

        var sent = 0
        for (command in commands) {
            coroutineContext.ensureActive()
            // Wait until the controller's input buffer has room for the line.
            while (true) {
                val (room, err) = sync {
                    recoverLostAnswers()
                    val inFlight = pending.sumOf { it.bytes }
                    val fits = inFlight == 0 ||
                        inFlight + command.toByteArray(Charsets.UTF_8).size + 1 <= rxBufferSize - 1
                    fits to failure
                }
                if (err != null) throw abortJob(err)
                if (room) break
                delay(1)
            }
            sync {
                enqueue(command) { r ->
                    r.exceptionOrNull()?.let {
                        // Only the first failure is kept. The wait loop sees it at its next check
                        // and aborts the job.
                        if (failure == null) {
                            // Any other exception counts as a lost connection.
                            failure = it as? GrblError ?: GrblError.Disconnected
                        }
                    }
                }
            }
            sent++
            progress?.invoke(sent, commands.size)
        }
        // Wait until every line has been answered.
        while (true) {
            val (empty, err) = sync {
                recoverLostAnswers()
                pending.isEmpty() to failure
            }
            if (err != null) throw abortJob(err)
            if (empty) return
            delay(5)
        }
    }

    /**
     * Answers can go missing on the way back. After a while without one, ask for
     * status; if the machine has since gone idle well after the last answer, take
     * every waiting command as done.
     */
    private fun recoverLostAnswers() {
        val now = System.nanoTime()
        // With nothing waiting, the quiet clock keeps restarting, so it only measures time that
        // has commands outstanding.
        if (pending.isEmpty()) {
            lastAnswer = now
            return
        }
        val quiet = (now - lastAnswer) / 1e9
        // Stay quiet during the first 2 s without an answer; slow moves answer late.
        if (quiet <= 2.0) return

        // Ask for status at most every half second while answers are overdue.
        if ((now - lastStallAsk) / 1e9 > 0.5) {
            lastStallAsk = now
            runCatching { port.write(byteArrayOf('?'.code.toByte())) }
        }

        val idle = lastIdle ?: return
        // Give up on the answers only if nothing has been answered for over 3 s and an Idle report
        // arrived at least 2 s after the last answer, so the machine finished the work after its
        // last reply.
        if (quiet > 3.0 && idle - lastAnswer >= 2_000_000_000L) {
            val lost = pending.toList()
            pending.clear()
            lastAnswer = now
            onEvent?.invoke(GrblEvent.Message("VelneZo: the laser finished ${lost.size} line${if (lost.size == 1) "" else "s"} without answering; carried on"))
            lost.forEach { it.completion?.invoke(Result.success(it.lines)) }
        }
    }

    /** Clear any work offsets left on the controller (G10 L2 P1 and G92).
     * Returns the offsets it cleared, or null if there were none or it failed. */
    suspend fun clearLeftoverWorkOffsets(): WorkOffsets? {
        val offsets = runCatching { WorkOffsets.parse(send("\$#")) }.getOrNull() ?: return null
        if (offsets.isZero) return null
        return runCatching {
            send("G10 L2 P1 X0 Y0")
            send("G92.1")
            offsets
        }.getOrNull()
    }

    /** Stop the machine after a failed job, unless the job was already cancelled,
     * and hand the error back to be thrown. */
    private fun abortJob(e: GrblError): GrblError {
        // A Cancelled job either was already reset or came from a controller that restarted, so no
        // second reset is sent.
        if (e != GrblError.Cancelled) softReset()
        return e
    }

    private fun enqueue(command: String, completion: ((Result<List<String>>) -> Unit)?): Pending {
        val data = (command + "\n").toByteArray(Charsets.UTF_8)
        val entry = Pending(command, data.size, completion)
        pending.addLast(entry)
        try {
            port.write(data)
            // The line is shown in the console only once it has been written.
            onEvent?.invoke(GrblEvent.Console(command, true))
        } catch (e: Exception) {
            // A failed write takes the entry back off the queue, since the controller will never
            // answer it.
            pending.remove(entry)
            completion?.invoke(Result.failure(GrblError.Disconnected))
        }
        return entry
    }

    /** Split what arrived into lines; a partial line waits for the rest. */
    private fun receive(data: ByteArray) {
        lastHeard = System.nanoTime()
        val buf = lineBuffer + data
        var start = 0
        for (i in buf.indices) {
            if (buf[i] == '\n'.code.toByte()) {
                val line = String(buf, start, i - start, Charsets.UTF_8)
                    .filter { it >= ' ' && it != '\u007f' && it != '\ufffd' }
                    .trim()
                start = i + 1
                if (line.isNotEmpty()) handle(line)
            }
        }
        // Bytes after the last newline are kept until the rest of the line arrives.
        lineBuffer = buf.copyOfRange(start, buf.size)
    }

    private fun handle(line: String) {
        val status = GrblStatus.parse(line)
        if (status != null) {
            heardStatus = true
            if (status.state == GrblStatus.State.IDLE) lastIdle = System.nanoTime()
            onEvent?.invoke(GrblEvent.Status(status))
            return
        }
        // A status report can arrive glued to another line; take the pieces apart.
        val open = line.indexOf('<')
        val close = if (open >= 0) line.indexOf('>', open) else -1
        // The '>' must come after the '<', and the bracketed piece must parse as a report.
        // Otherwise the line is handled as ordinary text.
        if (close > open && open >= 0 && GrblStatus.parse(line.substring(open, close + 1)) != null) {
            for (part in listOf(line.substring(0, open), line.substring(open, close + 1), line.substring(close + 1))) {
                val t = part.trim()
                if (t.isNotEmpty()) handle(t)
            }
            return
        }
        onEvent?.invoke(GrblEvent.Console(line, false))
        when {
            lateAnswers > 0 && (line == "ok" || line.startsWith("error:")) -> lateAnswers--
            line == "ok" -> {
                val entry = pending.removeFirstOrNull()
                if (entry != null) {
                    lastAnswer = System.nanoTime()
                    entry.completion?.invoke(Result.success(entry.lines))
                }
            }
            line.startsWith("error:") -> {
                // "error:" is six characters. A code that is not a number becomes -1.
                val code = line.drop(6).toIntOrNull() ?: -1
                val entry = pending.removeFirstOrNull()
                if (entry != null) {
                    lastAnswer = System.nanoTime()
                    entry.completion?.invoke(Result.failure(GrblError.MachineError(code, entry.command)))
                }
            }
            line.startsWith("ALARM:") -> {
                val code = line.drop(6).toIntOrNull() ?: -1
                onEvent?.invoke(GrblEvent.Alarm(code))
                failAll(GrblError.Alarm(code))
            }
            line.startsWith("Grbl ") -> {
                // The controller restarted: nothing sent before will be answered.
                failAll(GrblError.Cancelled)
                onEvent?.invoke(GrblEvent.Message(line))
            }
            else -> {
                if (line.startsWith("[MSG:")) onEvent?.invoke(GrblEvent.Message(line))
                if (lateAnswers == 0) pending.firstOrNull()?.lines?.add(line)
            }
        }
    }

    private fun failAll(e: GrblError) {
        // The queue is emptied before any completion runs, so callbacks see no waiting commands.
        val entries = pending.toList()
        pending.clear()
        lateAnswers = 0
        // The first failure wins. Later ones do not overwrite it.
        if (failure == null) failure = e
        entries.forEach { it.completion?.invoke(Result.failure(e)) }
    }

    private fun handleClose() {
        pollTimer?.cancel(false)
        pollTimer = null
        failAll(GrblError.Disconnected)
        onEvent?.invoke(GrblEvent.Disconnected)
    }

    companion object {
        /** Error codes 1 to 3 mean the line arrived garbled; it is worth sending again. */
        fun isGarbled(code: Int): Boolean = code in 1..3

        fun tcp(host: String, port: Int): GrblConnection =
            GrblConnection(TcpTransport(host, port), "$host:$port", true)
    }

    /** How [stream] feeds a program to the controller. */
    sealed interface StreamMode {
        /** Keep the controller's input buffer full. */
        object Buffered : StreamMode

        /** Wait for each line's answer; resend a garbled line up to [retries] times. */
        data class LineByLine(val retries: Int) : StreamMode
    }
}
