package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnezo.core.DitherMethod
import com.velnezo.core.ImageAdjustments
import com.velnezo.desktop.AppState

// Photo adjustment sliders with a reset button; the threshold slider is shown only
// when the selected item's layer is dithered by threshold.
@Composable
fun PhotoAdjustSliders(state: AppState, modifier: Modifier = Modifier) {
    // With no stored adjustments, the sliders show the defaults of ImageAdjustments.
    val a = state.photoAdjustments ?: ImageAdjustments()
    Column(modifier.width(330.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        AdjustRow("Brightness", a.brightness, -1.0..1.0, false) { v -> state.adjustPhoto { it.copy(brightness = v) } }
        AdjustRow("Contrast", a.contrast, -1.0..1.0, false) { v -> state.adjustPhoto { it.copy(contrast = v) } }
        AdjustRow("Gamma", a.gamma, 0.2..3.0, false) { v -> state.adjustPhoto { it.copy(gamma = v) } }
        AdjustRow("Sharpen", a.sharpen, 0.0..2.0, false) { v -> state.adjustPhoto { it.copy(sharpen = v) } }
        // No selection, or a selected item whose layer is not found, hides the threshold slider;
        // its value is the layer's own, not part of the photo adjustments.
        state.selectedItem?.let { state.document.layer(it.layerID) }
            ?.takeIf { it.dither == DitherMethod.THRESHOLD }
            ?.let { layer ->
                AdjustRow("Threshold", layer.threshold, 10.0..245.0, true) {
                    state.thresholdChanged(
                        layer,
                        it
                    )
                }
            }
        Row {
            // Pushes the reset button to the right edge.
            Spacer(Modifier.weight(1f))
            // Enabled only while some value differs from neutral, where gamma's neutral is 1.0,
            // not 0. The threshold is never reset here.
            TextButton(
                { state.adjustPhoto { it.copy(brightness = 0.0, contrast = 0.0, gamma = 1.0, sharpen = 0.0) } },
                enabled = a.brightness != 0.0 || a.contrast != 0.0 || a.gamma != 1.0 || a.sharpen != 0.0
            ) {
                Text("Reset")
            }
        }
    }
}
