package com.velnezo.desktop.platform

import com.velnezo.core.ByteTransport
import com.velnezo.core.DetectedMachine
import com.velnezo.core.GrblConnection
import com.velnezo.core.MachineDetector
import com.fazecast.jSerialComm.SerialPort
import com.fazecast.jSerialComm.SerialPortDataListener
import com.fazecast.jSerialComm.SerialPortEvent
import java.io.IOException

/** USB-serial ByteTransport backed by jSerialComm. */
class SerialTransport(val portName: String, val baud: Int = 115200) : ByteTransport {

    private var port: SerialPort? = null

    @Volatile override var lastError: String? = null
        private set

    override val isOpen: Boolean get() = port?.isOpen ?: false
    override var onData: ((ByteArray) -> Unit)? = null
    override var onClose: (() -> Unit)? = null

    override fun open() {
        val p = SerialPort.getCommPort(portName)
        p.setComPortParameters(baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
        p.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED)
        // Reads never block; data arrives through the listener, sized by bytesAvailable.
        p.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0)
        if (!p.openPort(200)) {
            // lastError is set before throwing so callers can show the reason.
            lastError = "couldn't open $portName (in use by another app?)"; throw IOException(lastError)
        }
        p.addDataListener(object : SerialPortDataListener {
            override fun getListeningEvents() =
                SerialPort.LISTENING_EVENT_DATA_AVAILABLE or SerialPort.LISTENING_EVENT_PORT_DISCONNECTED
            override fun serialEvent(e: SerialPortEvent) {
                when (e.eventType) {
                    SerialPort.LISTENING_EVENT_DATA_AVAILABLE -> {
                        val n = p.bytesAvailable(); if (n > 0) {
                            val buf = ByteArray(n); val r = p.readBytes(buf, n)
                            // Only the bytes actually read are handed on.
                            if (r > 0) onData?.invoke(buf.copyOf(r))
                        }
                    }
                    SerialPort.LISTENING_EVENT_PORT_DISCONNECTED -> {
                        // lastError is set before close() so an onClose handler can read why the
                        // port went away.
                        lastError = "the USB cable was unplugged"; close()
                    }
                }
            }
        })
        // port is assigned only after the listener is in place; isOpen stays false until then.
        port = p
    }

    override fun write(data: ByteArray) {
        val p = port ?: throw IOException("not open")
        if (p.writeBytes(data, data.size) < 0) { lastError = "write failed"; throw IOException(lastError) }
    }

    /**
     * Synchronised, and port is cleared before anything else. A second call, such as a disconnect
     * event racing a user close, returns early, so onClose fires once.
     */
    @Synchronized override fun close() {
        val p = port ?: return
        port = null
        p.removeDataListener()
        p.closePort()
        onClose?.invoke()
    }

    companion object {
        // Known laser-controller USB vendor IDs (CH340 / Silicon Labs CP210x / FTDI).
        private val laserVendors = setOf(0x1A86, 0x10C4, 0x0403)
        // Bauds tried by detect(), in this order.
        val bauds = listOf(115200, 460800)

        /** Serial ports worth connecting to, known laser adapters first. Skips Bluetooth,
         *  debug-console and /dev/tty.* entries. */
        fun candidatePorts(): List<String> = SerialPort.getCommPorts()
            .filter { p ->
                val n = p.systemPortPath.lowercase()
                "bluetooth" !in n && "debug-console" !in n && !n.startsWith("/dev/tty.")
            }
            .sortedBy { if (it.vendorID in laserVendors) 0 else 1 }  // known laser adapters first
            .map { it.systemPortPath }

        /** A GrblConnection on a serial port at the given baud. */
        fun connection(portName: String, baud: Int = 115200): GrblConnection =
            GrblConnection(SerialTransport(portName, baud), portName, false)

        /** Probes every candidate port at each baud in [bauds]; returns the first machine that
         *  answers together with its baud, or null if nothing answered. */
        suspend fun detect(): Pair<DetectedMachine, Int>? {
            val ports = candidatePorts()
            // Baud is the outer loop, so every port is tried at 115200 before any at 460800. Each
            // attempt gets a fresh connection.
            for (baud in bauds) for (p in ports) {
                MachineDetector.probe(connection(p, baud))?.let { return it to baud }
            }
            return null
        }

        /** The same filtered ports with a readable label (name, description, USB vendor:product). */
        fun describedPorts(): List<String> = SerialPort.getCommPorts()
            .filter { p ->
                val n = p.systemPortPath.lowercase()
                "bluetooth" !in n && "debug-console" !in n && !n.startsWith("/dev/tty.")
            }
            .map { p -> "${p.systemPortName} ${p.portDescription} (%04x:%04x)".format(p.vendorID, p.productID) }
    }
}
