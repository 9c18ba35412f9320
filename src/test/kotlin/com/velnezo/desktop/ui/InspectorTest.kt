/*
 * Checks that typed values in the Inspector reach the selected item. A width typed in inches
 * rescales both sides when proportions are kept, and X, Y and angle typed and then confirmed with
 * Return each land exactly once.
 */
package com.velnezo.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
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
            // 2 in x 25.4 = 50.8 mm. The height follows because the keep-proportions pref starts
            // on.
            assertEquals(50.8, item.width, 1e-9)
            assertEquals(50.8, item.height, 1e-9)
        }
    }

    @Test
    fun typedPositionAndAngleLandOnceThoughReturnAppliesThemAgain() = freshState("inspector-place").let { s ->
        runComposeUiTest {
            s.addShape(ellipse = false)
            s.updateItem(s.selectedItem!!.copy(x = 10.0, y = 20.0))
            setContent { Inspector(s) }
            // X shows 10, Y 20, the angle 0. Typing applies each value, and Return applies it again before
            // the panel is drawn anew, as with fast typing.
            for ((shown, typed) in listOf("10" to "60", "20" to "50", "0" to "15")) {
                waitForIdle()
                // Pausing the clock stops the panel from redrawing between the text change and
                // Return, so both apply their value to the same, not yet redrawn, field.
                mainClock.autoAdvance = false
                onNode(hasSetTextAction() and hasText(shown)).run { performTextReplacement(typed); performImeAction() }
                mainClock.autoAdvance = true
            }
            waitForIdle()
            val item = s.selectedItem!!
            // Each value equals exactly what was typed, so applying it a second time did not add
            // to the first.
            assertEquals(listOf(60.0, 50.0, 15.0), listOf(item.x, item.y, item.rotation))
        }
    }
}
