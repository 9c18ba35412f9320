/*
 * Composes the banners and dialogs over an AppState, clicks their buttons by label and checks that
 * each one runs the AppState action it stands for. Each dialog opens when a test sets its flag or
 * value on the state, and waitForIdle lets the UI recompose before the click. Quitting calls the
 * exit lambda given to show, so a test can see whether the app would close.
 */
package com.velnezo.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnezo.core.ByteTransport
import com.velnezo.core.DocumentJson
import com.velnezo.core.GrblConnection
import com.velnezo.core.GrblSettings
import com.velnezo.desktop.ui.VelneZoTheme
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Each banner and dialog, shown by its flag, reaches the AppState action behind its buttons. */
@OptIn(ExperimentalTestApi::class)
class DialogsTest {
    private fun ComposeUiTest.show(s: AppState, exit: () -> Unit = {}) = setContent {
        // LocalExitApplication is provided with the test's exit lambda, so quitting reaches it.
        CompositionLocalProvider(LocalExitApplication provides exit) { VelneZoTheme { Column { Banners(s); Dialogs(s) } } }
    }

    private fun ComposeUiTest.click(text: String) {
        onNodeWithText(text).performClick()
        // Waiting for idle after each click lets state changes land before the next assertion.
        waitForIdle()
    }

    @Test
    fun fileDialogsAddMergeClearAndQuit() = runComposeUiTest {
        val s = freshState("dialogs-file")
        var exited = false
        show(s) { exited = true }
        s.addShape(false)
        // A saved copy of the one-shape design, opened while the document isn't empty, waits in
        // pendingDesignFile for the merge choice.
        val f = File.createTempFile("design", ".laserjob").apply { deleteOnExit(); writeText(DocumentJson.encode(s.document)) }
        s.openAny(f)
        click("Add to this design")
        assertEquals(2, s.document.items.size)
        assertNull(s.pendingDesignFile)

        s.showAddText = true
        waitForIdle()
        // Types into the field labelled Text.
        onNodeWithText("Text").performTextInput("Hello")
        click("Add")
        assertEquals("Hello", s.document.items.last().name)

        s.requestClear()
        click("Clear")
        assertTrue(s.document.items.isEmpty())

        s.addShape(false)
        s.askQuit = true
        click("Save") // a free user is shown why saving stops
        onNodeWithText(AppState.SAVE_IS_PRO).assertExists()
        click("Close")
        // Close only dismisses the message; the quit dialog stays until Don't save exits.
        assertFalse(exited)
        click("Don't save")
        assertTrue(exited)
        assertFalse(s.askQuit)
    }

    @Test
    fun laserDialogsRunWhatTheyHold() = runComposeUiTest {
        val s = freshState("dialogs-laser")
        show(s)
        var faint = false
        // A message paired with the action the confirmation runs.
        s.confirmLaserOn = "Frame with a faint laser line" to { faint = true }
        waitForIdle()
        click("Don't warn me again")
        click("Glasses on, go")
        assertTrue(faint)
        // Don't warn me again sets skipFaintWarning.
        assertTrue(s.skipFaintWarning)

        var infrared = false
        s.confirmInfrared = { infrared = true }
        waitForIdle()
        click("Glasses on")
        assertTrue(infrared && s.infraredWarned)

        s.askLaserWatts = true
        waitForIdle()
        // The module buttons carry moduleLabel text, so 10W picks 10.
        click("10W")
        assertEquals(10.0, s.laserWatts)
        assertFalse(s.askLaserWatts)

        s.showStartChecklist = true
        waitForIdle()
        click("Don't show this again")
        click("Burn")
        // Burn closes the checklist, and the box ticked earlier keeps it from showing again.
        assertTrue(s.skipBurnChecklist)
        assertFalse(s.showStartChecklist)
    }

    /** A laser link that is switched off: every command fails with "The laser is not connected." */
    private fun offLink() = GrblConnection(object : ByteTransport {
        // Never open, and written bytes are dropped.
        override val isOpen = false
        override val lastError: String? = null
        override var onData: ((ByteArray) -> Unit)? = null
        override var onClose: (() -> Unit)? = null
        override fun open() {}
        override fun write(data: ByteArray) {}
        override fun close() {}
    }, "off", false)

    @Test
    fun bannersHomeFixAndForget() = runComposeUiTest {
        val s = freshState("banners")
        s.connection = offLink()
        s.alarmMessage = "ALARM: hard limit"
        s.setupWarnings = listOf(GrblSettings.SetupProblem("Laser mode is off", "\$32=1"))
        s.interrupted = s.journal.begin("Sign", listOf("G1 X10 Y10 S100"))
        show(s)
        // Home clears the alarm, then sends $H, which fails on this link.
        click("Home")
        // The failure arrives after the click, so the test waits up to 10 seconds.
        waitUntil(timeoutMillis = 10_000) { s.lastError != null }
        assertNull(s.alarmMessage)
        // OK dismisses the error.
        click("OK")
        assertNull(s.lastError)

        click("Fix it (\$32=1)") // sends the fix: fails on this link
        // This link gives this message for every command.
        waitUntil(timeoutMillis = 10_000) { s.lastError == "The laser is not connected." }

        click("Forget it")
        assertNull(s.interrupted)
        // Forget clears the interrupted job and its journal entry.
        assertNull(s.journal.load())
    }
}
