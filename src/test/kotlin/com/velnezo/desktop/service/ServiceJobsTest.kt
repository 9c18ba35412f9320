package com.velnezo.desktop.service

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnezo.desktop.AppState
import com.velnezo.desktop.Dialogs
import com.velnezo.desktop.LaserCheck
import com.velnezo.desktop.StandIn
import com.velnezo.desktop.freshState
import com.velnezo.desktop.onMain
import com.velnezo.desktop.waitUntil
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir

/**
 * The jobs that call the program's own service, against stubs/service/ServiceStandIn.java started
 * here on a free loopback port. Every other host is sent to a loopback proxy that refuses, so
 * nothing leaves this machine (activation's fixed host included).
 */
@OptIn(ExperimentalTestApi::class)
class ServiceJobsTest {
    @Test
    fun checkForUpdatesShowsTheNewerReleaseAndInstallCannotRunOffWindows() {
        val u = state("updates").updates
        // The downloaded installer is expected in the system temp directory with the release's
        // version in its name. Deleting it first means the readText below sees this run's
        // download, not a file left by an earlier run.
        val installer = File(System.getProperty("java.io.tmpdir"), "VelneZo-Setup-1.0.32.exe")
        installer.delete()
        // The test waits on u.showing rather than reading available straight after the call,
        // because the result is only known once the check has finished.
        onMain { u.check(userAsked = true) }
        waitUntil { u.showing }
        assertEquals("1.0.32", u.available?.version)
        assertEquals("Its installer is a placeholder file, not a program.", u.available?.notes?.last())
        // On a machine where the installer cannot be launched, install still downloads the file.
        // The message then names the downloaded file's absolute path, and the assertion pins both
        // the wording and that path.
        onMain { u.install() }
        waitUntil { u.message != null }
        assertEquals("The update downloaded but didn't start. Open ${installer.absolutePath}, or get it from download-site.example.", u.message)
        assertTrue(installer.readText().startsWith("VelneZo 1.0.32 installer placeholder"))
        installer.delete()
    }

    @Test
    fun laserListFillsTheLaserPicker() {
        val s = state("picker")
        // refreshList suspends, so runBlocking lets the list finish loading before the picker is
        // composed. The two slugs are expected in this order.
        runBlocking { s.laserCheck.refreshList() }
        assertEquals(listOf("artilume-t1", "other-grbl-400"), s.laserCheck.known.map { it.slug })
        // The flag is set before composing, so Dialogs(s) shows the laser picker straight away.
        onMain { s.showMyLaser = true }
        runComposeUiTest {
            setContent { Dialogs(s) }
            // Clicking the entry's display name is what sets chosenLaserID and chosenLaser. The
            // 400 x 400 work area asserted below comes with that entry.
            onNodeWithText("Other GRBL laser 400 x 400").performClick()
            waitForIdle()
        }
        assertEquals("other-grbl-400", s.chosenLaserID)
        assertEquals(Triple("Other GRBL laser 400 x 400", 400.0, 400.0), s.chosenLaser!!.let { Triple(it.displayName, it.workWidth, it.workHeight) })
    }

    @Test
    fun sentLaserCheckIsStoredAndItsStatusShowsLater() {
        val s = state("check")
        val c = s.laserCheck
        // An 80 x 60 blank PNG serves as the photo. The stored report holds it as a JPEG data URI,
        // so the photo is re-encoded before it is sent.
        val photo = File.createTempFile("card", ".png").apply { deleteOnExit() }
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo)
        onMain {
            // As read from the laser by Read settings.
            c.firmware = "[VER:1.1h.20190825:]"; c.settings = mapOf("110" to "6000", "130" to "400")
            c.brand = "Other"; c.model = "Stand-in 400"; c.burnedCard = true; c.ladder = "66"
            c.choosePhoto(photo)
            s.sendLaserCheck()
        }
        // sending turns false at the end of the send, so sendError is checked separately to tell
        // success from failure.
        waitUntil { !c.sending }
        assertNull(c.sendError)
        val mine = c.sent.first()
        assertEquals("waiting", mine.status)
        // The service's store is one JSON object per line. The last line that contains this
        // check's id is its latest record, and it must carry the same key the app kept.
        val stored = Json.parseToJsonElement(store.readLines().last { mine.id in it }).jsonObject
        assertEquals(mine.key, stored["key"]?.jsonPrimitive?.content)
        val report = stored["report"]!!.jsonObject
        assertEquals("Stand-in 400", report["laser"]!!.jsonObject["model"]?.jsonPrimitive?.content)
        assertTrue(report["photo"]!!.jsonPrimitive.content.startsWith("data:image/jpeg;base64,"))
        // Later the status is asked again: the app last knew the check as waiting for a photo,
        // the service has it (with its photo) waiting for review.
        c.sent = listOf(mine.copy(status = "needs_photo", photoCode = "OLD123"))
        // checkSent replaces the entry with what the service reports. The stale needs_photo status
        // and the OLD123 photo code are dropped, so the entry again equals the one first sent.
        runBlocking { c.checkSent(s.pro) }
        assertEquals(mine, c.sent.single())
        // A new LaserCheck built on the same prefs reads the list back, which shows that checkSent
        // also saved the updated list.
        assertEquals(listOf(mine), LaserCheck(s.prefs).sent)
    }

    @Test
    fun reviewNudgeAppearsAfterAFinishedBurn(@TempDir dir: File) = StandIn(dir).use { laser ->
        System.setProperty("velnezo.fakeLaser", "127.0.0.1:${laser.port}")
        System.setProperty("velnezo.hotspot", "127.0.0.1")
        System.setProperty("velnezo.uploadPort", "${laser.httpPort}")
        try {
            val s = state("nudge")
            // Sharing and the burn shout are switched off before connecting. Connecting takes
            // time, hence the 60 s wait on isConnected.
            onMain { s.shareLaserInfo(false); s.burnShout(false); s.connect() }
            waitUntil(60_000) { s.isConnected }
            onMain { s.addShape(false); s.homeThenBurn() }
            // alternativeToUrl being set is the sign that the nudge appeared. The console line
            // below confirms that the job had finished by then.
            waitUntil(90_000) { s.alternativeToUrl != null }
            assertTrue(s.console.any { it.text.startsWith("Job finished in") })
            assertEquals("https://alternativeto.net/software/velnezo/about/", s.alternativeToUrl)
            onMain { s.disconnect() }
        } finally {
            listOf("velnezo.fakeLaser", "velnezo.hotspot", "velnezo.uploadPort").forEach(System::clearProperty)
        }
    }

    @Test
    fun paywallActivateShowsTheRefusalAndUnlocksNothing() {
        val s = state("activate")
        onMain { s.showPaywall = true }
        runComposeUiTest {
            setContent { Dialogs(s) }
            onNodeWithText("Code").performTextInput("ABCD-EFGH-JKLM")
            onNodeWithText("Activate").performClick()
            waitUntil(30_000) { onAllNodes(hasText("Couldn\u2019t reach VelneZo. Check your internet connection and try again.")).fetchSemanticsNodes().isNotEmpty() }
        }
        // After the refusal nothing is unlocked: isPro stays false and no unlock entry is written
        // to prefs.
        assertFalse(s.pro.isPro)
        assertNull(s.prefs.get("unlock", null))
    }

    companion object {
        private lateinit var service: Process
        private lateinit var store: File
        /**
         * Nullable, so stopService closes the socket only if startService got as far as opening
         * it.
         */
        private var refuser: ServerSocket? = null
        /**
         * The selector in place before this class ran; stopService puts it back.
         */
        private val proxies: ProxySelector? = ProxySelector.getDefault()

        @JvmStatic
        @BeforeAll
        fun startService() {
            val port = freePort()
            // The temp file is deleted at once, so the store only exists once the service writes
            // to it. deleteOnExit removes it when the JVM ends.
            store = Files.createTempFile("service-store", ".jsonl").toFile().apply { delete(); deleteOnExit() }
            service = startJava("stubs/service/ServiceStandIn.java", "--port", "$port", "--store", store.path)
            // Blocks for up to 60 s until the port accepts connections, so no test calls the
            // service before it is listening.
            waitListening(port)
            System.setProperty("velnezo.apiBase", "http://127.0.0.1:$port")
            // Any other host goes to a loopback proxy that refuses the tunnel.
            val refuse = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).also { refuser = it }
            thread(isDaemon = true) {
                // Each accepted connection gets one 403 reply with an empty body and is then
                // closed. Once stopService closes the socket, accept throws, runCatching swallows
                // the error, and the isClosed check ends the loop.
                while (!refuse.isClosed) runCatching {
                    refuse.accept().use { it.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray()) }
                }
            }
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI) = listOf(
                    if (uri.host == "127.0.0.1") Proxy.NO_PROXY else Proxy(Proxy.Type.HTTP, refuse.localSocketAddress),
                )
                // Doing nothing here means a failed connection is neither marked nor retried, and
                // the caller still gets its own IOException.
                override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) = Unit
            })
        }

        @JvmStatic
        @AfterAll
        fun stopService() {
            // waitFor after destroy makes sure the process has ended before the proxy and property
            // are reset.
            service.destroy(); service.waitFor()
            refuser?.close()
            ProxySelector.setDefault(proxies)
            System.clearProperty("velnezo.apiBase")
        }

        /**
         * Each test passes its own node name, so each gets a state under a distinct service/ path.
         */
        fun state(node: String): AppState = freshState("service/$node")

        /**
         * Binds port 0 to learn a port the OS reports as free, then releases it so the service can
         * bind it.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        /**
         * Runs the java binary of the JDK running the tests on a .java file, which the launcher
         * compiles and runs in one step. Output is merged with the error stream and discarded, so
         * the child's pipe never fills up.
         */
        fun startJava(source: String, vararg args: String): Process =
            ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, source) + args)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

        /**
         * Tries a 500 ms connect every 100 ms. If the port never opens, withTimeout throws after
         * 60 s and the class setup fails.
         */
        fun waitListening(port: Int) = runBlocking {
            withTimeout(60_000) {
                while (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isFailure) delay(100)
            }
        }
    }
}
