package com.velnezo.desktop

import java.awt.EventQueue
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import org.lwjgl.system.JNI
import org.lwjgl.system.windows.WindowsLibrary

/**
 * Single-instance hand-off: the first running instance owns an OS file lock, held while it runs.
 * A second launch finds it, passes its file path over a loopback socket, and returns so the
 * caller can exit.
 */
object SingleInstance {

    private val dir: File
        get() = File(JobJournal.defaultDir().parentFile, "instance")

    private const val MAGIC = "velnezo-open:"

    /** Set when this process won the lock; held until exit. */
    private var lock: FileLock? = null
    private var server: ServerSocket? = null

    /** Owns the lock for the life of the process (whether or not we hand off). */
    @Synchronized
    private fun takeLock(): Boolean {
        if (lock != null) return true
        val channel = runCatching {
            dir.mkdirs()
            RandomAccessFile(File(dir, "lock"), "rw").channel
        }.getOrNull() ?: return false
        // A null or failed tryLock means another holder has the lock. The channel is then closed,
        // because this process does not own it.
        val got = runCatching { channel.tryLock() }.getOrNull()
        if (got == null) {
            runCatching { channel.close() }
            return false
        }
        // Keeping the lock referenced keeps its channel, and so the OS lock, held until exit.
        lock = got
        // We are the instance now; clear any stale port so it can't steer an opener at us.
        File(dir, "port").delete()
        return true
    }

    /**
     * If an instance is already running: hand [file] to it and return its acknowledgement.
     * Otherwise return `false` (caller proceeds; it can later [listen]).
     */
    fun handOff(file: File): Boolean {
        if (takeLock()) return false // we are the running instance
        // Another instance holds the lock. Its port file may not exist for a moment at startup.
        val p = (1..20).firstNotNullOfOrNull { attempt ->
            File(dir, "port").takeIf { it.exists() }
                ?.readText()?.trim()?.toIntOrNull()
                ?: run {
                    // Waits of 200, 400, 600, 800 ms, then 1000 ms for each later try, total at
                    // most 18 s, before giving up with false.
                    Thread.sleep(200L * minOf(attempt, 5))
                    null
                }
        } ?: return false
        // Runs before connecting, so the permission is in place when the running instance acts on
        // the request.
        allowForeground()
        return runCatching {
            Socket().use { s ->
                s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), p), 2000)
                s.soTimeout = 5000
                s.getOutputStream().write("$MAGIC${file.absolutePath}\n".toByteArray())
                s.getOutputStream().flush()
                val reply = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine()
                reply == "ok"
            }
        }.getOrElse { false }
    }

    /** Run an open-file listener. Call after winning the lock (or after [handOff] declined). */
    fun listen(open: (File) -> Unit) {
        if (!takeLock()) return
        if (server != null) return
        // Port 0 takes a free ephemeral port, bound to loopback only.
        val srv = runCatching { ServerSocket(0, 10, InetAddress.getLoopbackAddress()) }.getOrNull()
            ?: return
        server = srv
        // Publish our port so a launching instance can find us.
        runCatching { File(dir, "port").writeText(srv.localPort.toString()) }
        Thread({
            while (!srv.isClosed) {
                val s = runCatching { srv.accept() }.getOrNull() ?: continue
                runCatching {
                    s.use {
                        it.soTimeout = 5000
                        val line = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8)).readLine().orEmpty()
                        // Only a line with the prefix that names an existing regular file is
                        // opened. Anything else is answered "no".
                        val f = line.removePrefix(MAGIC).takeIf { line.startsWith(MAGIC) }?.let(::File)
                            ?.takeIf { f -> f.isFile }
                        if (f != null) {
                            // Marshal onto the EDT, then acknowledge and close.
                            EventQueue.invokeLater { open(f) }
                        }
                        // "ok" only confirms the open was queued on the EDT, not that it finished.
                        it.getOutputStream().write((if (f != null) "ok\n" else "no\n").toByteArray())
                        it.getOutputStream().flush()
                    }
                }
            }
        }, "single-instance").apply { isDaemon = true; start() }
    }

    private fun allowForeground() {
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) return
        runCatching {
            val lib = WindowsLibrary("user32")
            val addr = lib.getFunctionAddress("AllowSetForegroundWindow")
            // Passing -1 lets any process take the foreground, so the running instance can raise
            // its window when it opens the file.
            if (addr != 0L) JNI.invokeI(-1, addr)
        }
    }
}
