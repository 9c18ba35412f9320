/*
 * Shows the crop content for a 100 x 100 px image item, drags the crop box to its limit and
 * applies it. It then checks the item's new bounds and the pixel size of the stored image. The
 * close callback sets closed, so the test can see that Apply also closes the dialog.
 */
package com.velnezo.desktop.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import com.velnezo.core.ItemContent
import com.velnezo.desktop.freshState
import com.velnezo.desktop.platform.AwtImaging
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * CropPhotoDialog wraps this content in a DialogWindow, which cannot open headless (HeadlessException),
 * so the test shows the content the dialog shows for croppingPhotoID.
 */
@OptIn(ExperimentalTestApi::class)
class CropPhotoDialogTest {
    @Test
    fun draggedBoxIsCroppedOnApply() = freshState("crop").let { s ->
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "png", it) }
        s.addImage(png.toByteArray(), "photo") // 60 x 60 mm at (10, 10)
        val item = s.selectedItem!!
        var closed = false
        runComposeUiTest {
            setContent { CropPhotoContent(s, item) { closed = true } }
            onNodeWithContentDescription("Crop source").assertExists()
            // Drag the 0.2..0.8 box (inside the 360 dp square under the title) far right and down:
            // it stops at 0.4..1.0 on both axes.
            onRoot().performMouseInput { moveTo(Offset(196f, 230f)); press(); repeat(5) { moveBy(Offset(40f, 40f)) }; release() }
            onNodeWithText("Apply").performClick()
            waitForIdle()
        }
        assertTrue(closed)
        // The box keeps 0.6 of each side. Width and height become 60 x 0.6 = 36 mm, x becomes 10 +
        // 0.4 x 60 = 34, and y stays 10 because the kept part starts at the photo's bottom.
        val cropped = s.document.items.single { it.id == item.id }
        // Display y runs down and the photo's y up: the box's lower 0.4..1.0 is the photo's 0..0.6.
        assertEquals(listOf(34.0, 10.0, 36.0, 36.0), listOf(cropped.x, cropped.y, cropped.width, cropped.height).map { Math.round(it * 1e6) / 1e6 })
        // 0.6 of 100 px is 60 px each way, so the image data itself is cut, not just resized on
        // the bed.
        assertEquals(60 to 60, AwtImaging.size((cropped.content as ItemContent.Image).data))
    }
}
