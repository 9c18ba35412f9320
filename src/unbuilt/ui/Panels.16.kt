/*
 * Shows the photo controls for one image item and sends edits back through AppState. Toggles and
 * buttons call AppState methods directly. Each slider and the invert toggle build a new
 * ItemContent.Image that keeps mediaID, paint and opacity, change one field of the adjustments,
 * and pass it to updateItem. The style menu keeps its open flag in local remembered state and
 * writes the chosen mode to the item's layer.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState

// Photo controls for one image item: background removal, laser readiness, burn preview,
// adjustment sliders, crop and unmask, inversion, and the layer's engrave style menu.
@Composable
private fun PhotoSection(state: AppState, item: JobItem, c: ItemContent.Image) {
    // The layer is looked up by the item's layerID and may be null; when it is, the style row at
    // the end is left out.
    val layer = state.document.layer(item.layerID)
    SectionLabel("Photo")
    Toggle("Remove background", state.backgroundRemoved(item.id)) { state.setBackgroundRemoved(it) }
    // This caption appears only while removingBackground holds a message; null hides it.
    state.removingBackground?.let { Caption(it) }
    Toggle("Make it laser-ready", state.isLaserReady(item.id)) { state.setLaserReady(it) }
    // While enhancingPhoto is null, the fixed explanation shows instead.
    Caption(state.enhancingPhoto ?: "One tap: clearer contrast, lifted shadows, less grain. Switch off to compare.")
    OutlinedButton({ state.traceSelection(false) }) {
        Text("Trace outline")
    }
    Toggle("Show burn preview", state.showBurnPreview) { state.setShowBurnPreview(it) }
    Caption("Brightness")
    Slider(c.adjustments.brightness.toFloat(), {
        // The slider gives back a Float, which is turned into a Double. The copy changes only
        // brightness, so dragging to 0.5 sets brightness to 0.5 and keeps contrast, gamma, sharpen
        // and invert as they were.
        updateItem(state, item, ItemContent.Image(mediaID = c.mediaID, adjustments = c.adjustments.copy(brightness = it.toDouble()),
            paint = c.paint, opacity = c.opacity))
    }, valueRange = -1f..1f)
    Caption("Contrast")
    Slider(c.adjustments.contrast.toFloat(), {
        updateItem(state, item, ItemContent.Image(mediaID = c.mediaID, adjustments = c.adjustments.copy(contrast = it.toDouble()),
            paint = c.paint, opacity = c.opacity))
    }, valueRange = -1f..1f)
    Caption("Gamma")
    // Unlike brightness and contrast, the gamma range does not reach zero: its lowest value is
    // 0.2.
    Slider(c.adjustments.gamma.toFloat(), {
        updateItem(state, item, ItemContent.Image(mediaID = c.mediaID, adjustments = c.adjustments.copy(gamma = it.toDouble()),
            paint = c.paint, opacity = c.opacity))
    }, valueRange = 0.2f..3f)
    Caption("Sharpen")
    Slider(c.adjustments.sharpen.toFloat(), {
        updateItem(state, item, ItemContent.Image(mediaID = c.mediaID, adjustments = c.adjustments.copy(sharpen = it.toDouble()),
            paint = c.paint, opacity = c.opacity))
    }, valueRange = 0f..2f)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton({ state.setCroppingPhotoID(item.id) }, contentPadding = compactPadding) { Text("Crop…") }
        // Unmask is offered only when the item has a clip.
        if (item.clip != null) {
            OutlinedButton({ removeMask(state) }, contentPadding = compactPadding) { Text("Unmask") }
        }
    }
    Toggle("Invert (burn the light parts instead)", c.adjustments.invert) {
        updateItem(state, item, ItemContent.Image(mediaID = c.mediaID, adjustments = c.adjustments.copy(invert = it),
            paint = c.paint, opacity = c.opacity))
    }
    if (layer != null) {
        // Holds whether the menu is open. It is remembered across recompositions and starts
        // closed.
        var styleSection by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Style", modifier = Modifier.width(60.dp), fontSize = 13.sp)
            Box {
                OutlinedButton({ styleSection = true }, contentPadding = compactPadding) {
                    // engrave is compared with true, so both false and null show the line art
                    // label.
                    Text(if (layer.engrave == true) "Image (photo style)" else "Image (line art)")
                }
                DropdownMenu(expanded = styleSection, onDismissRequest = { styleSection = false }) {
                    // Each choice sets the mode for the layer's id and then closes the menu.
                    DropdownMenuItem({ Text("Photo style") }, onClick = {
                        state.setEngraveMode(layer.id, true); styleSection = false
                    })
                    DropdownMenuItem({ Text("Line art") }, onClick = {
                        state.setEngraveMode(layer.id, false); styleSection = false
                    })
                }
            }
        }
    }

}
