/*
 * Checks dragging, snapping and zooming on BedCanvas, shown at 800 x 600 dp with one 30 x 30 mm
 * square selected. view() repeats the bed-to-screen mapping so that drags can start on the shape
 * and pixel moves can be turned back into millimetres. drag() presses, moves in four equal steps
 * and releases, then waits for the canvas to settle before the test reads the item.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.velnezo.desktop.AppState
import com.velnezo.desktop.freshState
import kotlin.math.min
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class BedCanvasTest {
    private val w = 800f
    private val h = 600f

    /** Where bed point ([x], [y]) shows at [zoom] with no pan: the bed fitted inside a 28 px margin, centred. */
    private fun view(s: AppState, x: Double, y: Double, zoom: Float = 1f): Offset {
        val bw = s.profile.workWidth.toFloat(); val bh = s.profile.workHeight.toFloat()
        // Scale in px per mm, leaving 28 px on each side of the bed. Example: a 400 x 400 bed
        // gives min(744/400, 544/400) = 1.36, and zoom multiplies that.
        val k = min((w - 56) / bw, (h - 56) / bh) * zoom
        // Screen y grows downward while bed y grows upward, so y is measured from the bed's top
        // edge (bh - y) before scaling.
        return Offset((w - bw * k) / 2 + x.toFloat() * k, (h - bh * k) / 2 + (bh - y.toFloat()) * k)
    }

    private fun ComposeUiTest.drag(from: Offset, by: Offset) {
        onRoot().performMouseInput { moveTo(from); press(); repeat(4) { moveBy(by / 4f) }; release() }
        waitForIdle()
    }

    private fun ComposeUiTest.showCanvas(s: AppState) {
        s.addShape(ellipse = false) // 30 x 30 mm at (10, 10), selected
        setContent { BedCanvas(s, Modifier.size(w.dp, h.dp)) }
    }

    @Test
    fun dragSnapsTheBoxToTheGridUntilSnapIsTurnedOff() = freshState("canvas-snap").let { s ->
        runComposeUiTest {
            showCanvas(s)
            // Starting at (25, 25) grabs the middle of the square. Screen dy of -23 moves up,
            // which raises bed y, hence the y > 10 check. Whole-number x and y then show that the
            // snap applied.
            drag(view(s, 25.0, 25.0), Offset(37f, -23f))
            val item = s.selectedItem!!
            assertTrue(item.x > 10.0 && item.y > 10.0)
            assertEquals(Math.rint(item.x), item.x); assertEquals(Math.rint(item.y), item.y)

            onNodeWithText("Snap 1 mm").performClick()
            onNodeWithText("No snap").assertExists()
            // With snap off, the move must equal 37 px divided by px per mm, where px per mm is
            // taken from view's spacing between x = 0 and x = 1.
            drag(view(s, item.x + 15, item.y + 15), Offset(37f, 0f))
            assertEquals(item.x + 37 / (view(s, 1.0, 0.0).x - view(s, 0.0, 0.0).x), s.selectedItem!!.x, 1e-3)
        }
    }

    @Test
    fun ctrlWheelAndButtonsZoomTheBed() = freshState("canvas-zoom").let { s ->
        runComposeUiTest {
            showCanvas(s)
            // Ctrl is held for the whole wheel event so the scroll zooms instead of panning; one
            // notch up gives 110%.
            onRoot().performKeyInput { keyDown(Key.CtrlLeft) }
            onRoot().performMouseInput { moveTo(Offset(w / 2, h / 2)); scroll(-1f) }
            onRoot().performKeyInput { keyUp(Key.CtrlLeft) }
            // The percent label is itself a button, and clicking it resets the view to 100%.
            onNodeWithText("110%").performClick() // back to full view
            onNodeWithText("100%").assertExists()
            // The last clickable node is the + button, and one press takes the zoom from 100% to
            // 150%.
            onAllNodes(hasClickAction()).onLast().performClick() // +
            onNodeWithText("150%").assertExists()
            // 30 mm on screen at 150% moves the shape 30 mm.
            val mm = view(s, 1.0, 0.0, 1.5f).x - view(s, 0.0, 0.0, 1.5f).x
            drag(view(s, 20.0, 35.0, 1.5f), Offset(30 * mm, 0f))
            // Grabbing at (20, 35) lands inside the square. A screen distance of 30 mm at 150%
            // moves x from 10 to 40.
            assertEquals(40.0, s.selectedItem!!.x, 1e-9)
        }
    }
}
