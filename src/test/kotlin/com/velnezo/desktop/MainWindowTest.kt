package com.velnezo.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test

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
}
