/*
 * Renders WindowContent for an AppState in a Compose UI test. It checks by visible text that each
 * main panel appears, and that the tour's first card sits below the button it describes. Each test
 * builds its AppState on a preferences node of its own.
 */
package com.velnezo.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.velnezo.desktop.ui.startTour
import kotlin.test.Test
import kotlin.test.assertTrue

/** The window's own content (Main.kt's WindowContent); the Window and its MenuBar cannot open headless. */
@OptIn(ExperimentalTestApi::class)
class MainWindowTest {
    @Test
    fun windowShowsToolbarSidebarCanvasInspectorAndMachinePanel() = runComposeUiTest {
        val s = freshState("window")
        setContent { WindowContent(s) {} }
        onNodeWithText("Burn").assertExists() // toolbar
        onNodeWithText("LAYERS").assertExists() // sidebar
        onNodeWithText("100%").assertExists() // canvas zoom
        onNodeWithText("Select an object to edit it.").assertExists() // inspector
        onNodeWithText("Center on laser").assertExists() // machine panel
    }

    @Test
    fun tourCardHangsBelowTheControlItDescribes() = runComposeUiTest {
        val s = freshState("tour")
        // The tour starts before setContent, so the first composition already shows its card.
        s.startTour()
        setContent { WindowContent(s) {} }
        val button = onNodeWithText("Connect").fetchSemanticsNode().boundsInWindow
        val card = onNodeWithText("Connect your laser").fetchSemanticsNode().boundsInWindow
        // Both bounds are in window coordinates, so the card's top must be at or below the
        // button's bottom edge.
        assertTrue(card.top >= button.bottom, "card at $card covers the button at $button")
    }
}
