package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import com.velnezo.core.DitherMethod
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState

// Dither choices of the photo bar's styles menu; picking one applies it and closes the menu.
@Composable
private fun ColumnScope.DitherMenuItems(state: AppState, stylesDelegate: MutableState<Boolean>) {
            // One item per DitherMethod entry, in declaration order.
            DitherMethod.entries.forEach { d ->
                DropdownMenuItem(
                    text = { DitherMenuItemText(state, d) },
                    onClick = {
                        setPhotoDither(state, d)
                        stylesDelegate.value = false
                    },
                )
            }
}

/**
 * A photo-bar tool button. Tinted ember when its feature is on; dims and reads
 * "…" while busy.
 */
@Composable
private fun BarToggleContent(
    on: Boolean,
    busy: Boolean,
    action: () -> Unit,
    icon: ImageVector,
    title: String,
) {
    // While busy the button ignores clicks, so an action can't be started twice.
    Row(
        Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (on) BB.ember.copy(alpha = 0.28f) else Color.Transparent)
            .clickable(enabled = !busy, onClick = action)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp),
            tint = if (busy) BB.secondary else BB.ember)
        Text(if (busy) "$title…" else title, color = if (busy) BB.secondary else BB.text, fontSize = 12.sp,
            softWrap = false, maxLines = 1)
    }
}

// ---------- Adjustment sliders ----------

@Composable
fun PhotoAdjustSliders(state: AppState, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // With no selected layer the column stays empty.
        val layer = state.selectedLayer ?: return@Column
        AdjustRow("Brightness", layer.adjustments.brightness, -127.0..127.0, whole = true) { v ->
            adjustPhoto(state) { it.copy(brightness = v) }
        }
        AdjustRow("Contrast", layer.adjustments.contrast, 0.0..1.0) { v ->
            adjustPhoto(state) { it.copy(contrast = v) }
        }
        AdjustRow("Gamma", layer.adjustments.gamma, 0.1..3.0) { v ->
            adjustPhoto(state) { it.copy(gamma = v) }
        }
        AdjustRow("Dynamic range", layer.adjustments.dynamicRange, 0.0..2.0) { v ->
            adjustPhoto(state) { it.copy(dynamicRange = v) }
        }
        // The threshold is stored as an Int and v.toInt() truncates, so a slider value of 63.7 is
        // saved as 63.
        AdjustRow("Threshold", layer.photoThreshold.toDouble(), 0.0..127.0, whole = true) { v ->
            state.updateLayer(layer.copy(photoThreshold = v.toInt()))
        }
        // Reset restores only the four adjustments; the layer's threshold keeps its value.
        TextButton(onClick = {
            adjustPhoto(state) { it.copy(brightness = 0.0, contrast = 0.0, gamma = 1.0, dynamicRange = 0.0) }
        }) {
            Text("Reset", fontSize = 11.sp)
        }
    }
}

@Composable
private fun AdjustRow(
    title: String,
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    whole: Boolean = false,
    set: (Double) -> Unit,
) {
    // The slider gets a Float range built from the Double bounds; values outside it are clamped
    // for display only, so a stored out-of-range value stays as it is until the slider is moved.
    val lo = range.start.toFloat()
    val hi = range.endInclusive.toFloat()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = BB.secondary, fontSize = 11.sp, modifier = Modifier.width(96.dp))
        Slider(
            value = value.toFloat().coerceIn(lo, hi),
            onValueChange = { set(it.toDouble()) },
            valueRange = lo..hi,
            modifier = Modifier.weight(1f).height(18.dp),
        )
        // Whole values are truncated, not rounded, so -12.6 shows as "-12". Others show two
        // decimals in the default locale, so 1.234 shows as "1.23".
        Text(if (whole) value.toInt().toString() else "%.2f".format(value), color = BB.text, fontSize = 11.sp,
            modifier = Modifier.width(44.dp))
    }
}

/**
 * Crop dialog for the job item whose photo is being cropped; closing it clears the
 * cropping selection.
 */
@Composable
fun CropPhotoDialog(state: AppState) {
    // Shows nothing unless a crop target is set and that item is still in the list.
    val id = state.croppingPhotoID ?: return
    val item = state.items.firstOrNull { it.id == id } ?: return
    DialogWindow(
        onCloseRequest = { state.croppingPhotoID = null },
        title = "Crop photo",
        state = rememberDialogState(position = WindowPosition.Aligned(Alignment.Center), size = DpSize(860.dp, 700.dp)),
        resizable = true,
    ) {
        // Both the window's close button and the content's close callback clear croppingPhotoID,
        // which removes the dialog.
        VelneZoTheme { CropPhotoContent(state, item, close = { state.croppingPhotoID = null }) }
    }
}
