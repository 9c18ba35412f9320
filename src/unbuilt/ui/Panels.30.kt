package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnezo.core.DitherMethod
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Layer
import com.velnezo.desktop.AppState
import com.velnezo.desktop.platform.FontCatalog
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Font menu entries: picking one reports its PostScript name and closes the menu. */
@Composable
private fun ColumnScope.fontPickerMenuItems(onPick: (String) -> Unit, open: MutableState<Boolean>) {
    // The menu shows families but reports the PostScript name.
    for (f in FontCatalog.families) {
        DropdownMenuItem(text = { fontPickerItemLabel(f) }, onClick = {
            onPick(FontCatalog.psName(f)); setFontPickerOpen(open, false)
        })
    }
}

/** Label of the layer picker button: the item's layer name, or a dash when there is none. */
@Composable
private fun RowScope.layerPickerLabel(state: AppState, item: JobItem) {
    // An item whose layerID matches no document layer gets null here and shows a dash.
    val l = state.document.layer(item.layerID)
    Text(l?.name ?: "—")
}

/** Layer menu entries: picking one moves the item to that layer and closes the menu. */
@Composable
private fun ColumnScope.layerPickerItems(state: AppState, item: JobItem, open: MutableState<Boolean>) {
    for (l in state.document.layers) {
        DropdownMenuItem(text = { Text(l.name) },
            onClick = { state.updateItem(item.copy(layerID = l.id)); setLayerPickerOpen(open, false) })
    }
}

/**
 * Columns are clamped to 1–20 before saving, and the preference is written from what copiesColumns
 * reads back, so an input of 25 is stored as 20.
 */
private fun copiesColumnsChanged(state: AppState, cols: MutableState<Double>, it: Double) { setCopiesColumns(cols, it.coerceIn(1.0, 20.0)); state.prefs.putDouble("gridColumns", copiesColumns(cols)) }
/**
 * Rows use the same 1–20 clamp as columns; an input of 0 is stored as 1.
 */
private fun copiesRowsChanged(state: AppState, rows: MutableState<Double>, it: Double) { setCopiesRows(rows, it.coerceIn(1.0, 20.0)); state.prefs.putDouble("gridRows", copiesRows(rows)) }
/**
 * Only negative gaps are clamped (−2 becomes 0); there is no upper limit.
 */
private fun copiesGapChanged(state: AppState, gap: MutableState<Double>, it: Double) { setCopiesGap(gap, it.coerceAtLeast(0.0)); state.prefs.putDouble("gridSpacing", copiesGap(gap)) }
/**
 * The floor is 0.1 rather than 0, so 0 becomes 0.1; unlike the grid values, this is not written to
 * prefs.
 */
private fun cutDistanceChanged(distance: MutableState<Double>, it: Double) { setCutDistance(distance, it.coerceAtLeast(0.1)) }
private fun cutHolesChanged(holes: MutableState<Boolean>, it: Boolean) { setCutHoles(holes, it) }
/**
 * Radius is floored at 0 and saved under "boxCornerRadius".
 */
private fun boxRadiusChanged(state: AppState, radius: MutableState<Double>, it: Double) { setBoxRadius(radius, it.coerceAtLeast(0.0)); state.prefs.putDouble("boxCornerRadius", boxRadius(radius)) }
/**
 * These photo flags change only AppState and are never written to prefs.
 */
private fun photoBackgroundRemoved(state: AppState, it: Boolean) { state.backgroundRemoved = it }
private fun photoLaserReady(state: AppState, it: Boolean) { state.laserReady = it }
private fun photoBurnPreview(state: AppState, it: Boolean) { state.showBurnPreview = it }

// Each image adjustment replaces one field of the item's ImageAdjustments.
private fun photoBrightness(state: AppState, item: JobItem, c: ItemContent.Image, v: Float) { photoAdjust(state, item, c) { it.copy(brightness = v.toDouble()) } }
/**
 * Slider Floats are widened to Double without clamping, so the range comes from the caller.
 */
private fun photoContrast(state: AppState, item: JobItem, c: ItemContent.Image, v: Float) { photoAdjust(state, item, c) { it.copy(contrast = v.toDouble()) } }
private fun photoSaturation(state: AppState, item: JobItem, c: ItemContent.Image, v: Float) { photoAdjust(state, item, c) { it.copy(saturation = v.toDouble()) } }
private fun photoSharpen(state: AppState, item: JobItem, c: ItemContent.Image, v: Float) { photoAdjust(state, item, c) { it.copy(sharpen = v.toDouble()) } }
private fun photoInvert(state: AppState, item: JobItem, c: ItemContent.Image, v: Boolean) { photoAdjust(state, item, c) { it.copy(invert = v) } }

/** Label of the photo layer's dither button: the current [DitherMethod]. */
@Composable
private fun RowScope.photoDitherLabel(layer: Layer) { Text(layer.dither.label) }

/** Dither menu entries: picking one sets the layer's dither method and closes the menu. */
@Composable
private fun ColumnScope.photoDitherItems(state: AppState, layer: Layer, open: MutableState<Boolean>) {
    for (d in DitherMethod.entries) {
        DropdownMenuItem(text = { Text(d.label) },
            onClick = { state.updateLayer(layer.copy(dither = d)); setPhotoDitherOpen(open, false) })
    }
}

/**
 * The unit choice is saved, so it is restored on the next launch.
 */
private fun sizeInchesSelected(state: AppState, inches: MutableState<Boolean>) { setSizeInches(inches, true); state.prefs.putBoolean("sizeInches", true) }
private fun sizeMillimetresSelected(state: AppState, inches: MutableState<Boolean>) { setSizeInches(inches, false); state.prefs.putBoolean("sizeInches", false) }
