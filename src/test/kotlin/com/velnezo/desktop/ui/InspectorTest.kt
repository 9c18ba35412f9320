package com.velnezo.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.velnezo.desktop.freshState
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class InspectorTest {
    @Test
    fun widthFieldInInchesResizesTheSelectionKeepingProportions() = freshState("inspector").let { s ->
        runComposeUiTest {
            s.addShape(ellipse = false) // 30 x 30 mm, selected
            setContent { Inspector(s) }
            // Width and height both show 30 mm in inches; the first is the width.
            onAllNodes(hasSetTextAction() and hasText("1.181"))[0].performTextReplacement("2")
            waitForIdle()
            val item = s.selectedItem!!
            assertEquals(50.8, item.width, 1e-9)
            assertEquals(50.8, item.height, 1e-9)
        }
    }
}
