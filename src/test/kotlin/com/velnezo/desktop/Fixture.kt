/*
 * Shared helpers for the desktop tests. Each AppState is built on an emptied preferences node,
 * pictures are drawn in memory, items are looked up by name, and code is run or polled on the
 * app's Main dispatcher, where the window reads and changes state. StandIn starts a separate Java
 * process that speaks to the app over loopback and reads its two ports from the first line that
 * process prints.
 */
package com.velnezo.desktop

import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import java.awt.image.BufferedImage
import java.io.File
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** A fresh AppState on its own, emptied preferences node. */
fun freshState(node: String): AppState {
    // Removing the node means nothing saved by an earlier test or run is read back. The system
    // property points the next AppState at this node, so it must be set before the constructor
    // runs.
    val path = "velnezo-test/$node"
    Preferences.userRoot().node(path).removeNode()
    System.setProperty("velnezo.prefsNode", path)
    return AppState()
}

/** Waits (reading on the app's Main thread) until [cond] holds, failing after [ms]. */
fun waitUntil(ms: Long = 20_000, cond: () -> Boolean) = runBlocking {
    // cond runs on Main on every try and is retried every 20 ms; withTimeout throws once ms has
    // passed.
    withTimeout(ms) { while (!withContext(Dispatchers.Main) { cond() }) delay(20) }
}

/** A small picture: dark left half, light right half. */
fun picture(w: Int = 40, h: Int = 30, format: String = "png"): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    // Columns left of w/2 are dark and the rest light, so at the default width of 40, columns 0 to
    // 19 are dark.
    for (y in 0 until h) for (x in 0 until w) img.setRGB(x, y, if (x < w / 2) 0x202020 else 0xE0E0E0)
    return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
}

/**
 * Throws unless exactly one item has that name, so tests must keep names unique.
 */
fun AppState.item(name: String): JobItem = document.items.single { it.name == name }

/** Adds a rectangle (the Rectangle tool) and moves it to [x], [y]; returns its id. */
fun AppState.square(x: Double, y: Double, size: Double = 30.0, name: String = "Rectangle"): String {
    addShape(false)
    // addShape leaves the new rectangle selected, and its id is kept through the copy below.
    val it = selectedItem!!
    updateItem(it.copy(name = name, x = x, y = y, width = size, height = size))
    return it.id
}

val JobItem.isShape get() = content is ItemContent.Shape

fun AppState.photoInvert(name: String) = (item(name).content as ItemContent.Image).adjustments.invert

/** Runs [f] on the app's Main thread, where the window reads and changes the state. */
fun <T> onMain(f: () -> T): T = runBlocking(Dispatchers.Main) { f() }

/** The GRBL laser stand-in (stubs/laser/GrblStandIn.java) run as a subprocess on 127.0.0.1, logging what it is sent. */
class StandIn(dir: File, vararg options: String) : AutoCloseable {
    val log = File(dir, "laser.log")
    val err = File(dir, "laser.err")
    /**
     * The current JVM's java launcher runs the source file directly. Port 0 lets the system pick a
     * free port, and stderr goes to err so a start failure can be reported.
     */
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, File("stubs/laser/GrblStandIn.java").absolutePath,
        "--port", "0", "--log", log.path, *options,
    ).redirectError(err).start()
    val port: Int
    val httpPort: Int

    init {
        // Its first line names the GRBL and SD-card ports it listens on, once it listens.
        val line = process.inputStream.bufferedReader().readLine() ?: error("the stand-in did not start: ${err.readText()}")
        val ports = Regex("""127\.0\.0\.1:(\d+)""").findAll(line).map { it.groupValues[1].toInt() }.toList()
        // The first matched port is the GRBL one, the second the SD-card upload port.
        port = ports[0]
        httpPort = ports[1]
    }

    fun lines(): List<String> = log.readLines()

    override fun close() {
        // Waiting up to five seconds lets the process end before the next test starts its own.
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
