/*
 * Checks that the first layer card in Sidebar edits its own layer. The power field is found by its
 * Power % sibling, and the rename is opened with ✎ and confirmed with ✓; both edits are then read
 * back from the document.
 */
package com.velnezo.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.velnezo.desktop.freshState
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SidebarTest {
    @Test
    fun layerCardEditsReachTheLayer() = freshState("sidebar").let { s ->
        runComposeUiTest {
            setContent { Sidebar(s) }
            val first = s.document.layers.first()
            // The first card is the first layer's: its power field, then a rename.
            onAllNodes(hasSetTextAction() and hasAnySibling(hasText("Power %")))[0].performTextReplacement("42")
            onAllNodesWithText("✎")[0].performClick()
            // Once ✎ is clicked, the name field holds the layer's current name, which is how the
            // test finds it.
            onAllNodes(hasSetTextAction() and hasText(first.name))[0].performTextReplacement("Wood")
            onNodeWithText("✓").performClick()
            waitForIdle()
            // The layer is looked up by id, since its name has just changed.
            val layer = s.document.layer(first.id)!!
            assertEquals(42.0, layer.powerPercent)
            assertEquals("Wood", layer.name)
        }
    }
}
