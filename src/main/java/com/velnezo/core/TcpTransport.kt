/*
 * Connects a TCP socket to host and port, then a daemon thread reads chunks of up to 4096 bytes
 * and passes each to onData until end of stream or an IOException. Writes go straight to the
 * socket's output stream and are flushed at once. The reader's exit and close() both end in
 * closed(), which compares against the socket field so onClose fires at most once per opened
 * socket. lastError keeps the text of the latest failure.
 */
package com.velnezo.core

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * WiFi / Ethernet transport: a plain TCP socket to the laser controller's port carrying the same
 * line-based text protocol as serial.
 */
class TcpTransport(
    val host: String,
    val port: Int,
    private val connectTimeoutMs: Int = 4000,
) : ByteTransport {
    @Volatile private var socket: Socket? = null
    override var onData: ((ByteArray) -> Unit)? = null
    override var onClose: (() -> Unit)? = null
    @Volatile override var lastError: String? = null
        private set

    override val isOpen: Boolean get() = socket?.let { it.isConnected && !it.isClosed } == true

    override fun open() {
        val s = Socket()
        s.tcpNoDelay = true // small G-code lines go out immediately
        try {
            s.connect(InetSocketAddress(host, port), connectTimeoutMs)
        } catch (error: IOException) {
            lastError = "connection failed: ${error.message}"
            runCatching { s.close() }
            throw error // not signalled via onClose
        }
        socket = s
        thread(isDaemon = true, name = "tcp-read-$host:$port") {
            val buf = ByteArray(4096)
            try {
                val input = s.getInputStream()
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) { lastError = "the laser closed the connection"; break }
                    // The buffer is reused by the next read, so each callback gets its own copy of
                    // exactly n bytes.
                    if (n > 0) onData?.invoke(buf.copyOf(n))
                }
            } catch (e: IOException) {
                // After close() has cleared the field, the read error it causes is not reported as
                // a receive error.
                if (socket === s) lastError = "receive error: ${e.message}"
            }
            closed(s)
        }
    }

    override fun write(data: ByteArray) {
        val s = socket ?: throw IOException("not open")
        try {
            s.getOutputStream().write(data)
            s.getOutputStream().flush()
        } catch (e: IOException) {
            lastError = "send error: ${e.message}"
            throw e
        }
    }

    override fun close() {
        // With no socket open this does nothing and onClose is not invoked.
        socket?.let(::closed)
    }

    @Synchronized private fun closed(s: Socket) {
        if (socket !== s) return // already closed (no double-fire)
        socket = null
        runCatching { s.close() }
        onClose?.invoke()
    }
}
