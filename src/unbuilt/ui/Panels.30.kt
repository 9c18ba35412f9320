/*
 * Holds small change handlers for panel controls. Each takes the new value, clamps it where a
 * limit applies, and stores it through a setter on the control's MutableState. The copy-grid,
 * box-radius and size-unit handlers also save to state.prefs. The grid and radius handlers save
 * the value read back through their getter, so the pref matches the clamped state. The photo
 * handlers either write AppState fields directly or go through photoAdjust with a copy-changing
 * lambda.
 */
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

/**
 * Columns are clamped to 1–20 before saving, and the preference is written from what copiesColumns
 * reads back, so an input of 25 is stored as 20.
 */
private fun copiesColumnsChanged(state: AppState, cols: MutableState<Double>, value: Double) { setCopiesColumns(cols, value.coerceIn(1.0, 20.0)); state.prefs.putDouble("gridColumns", copiesColumns(cols)) }
/**
 * Rows use the same 1–20 clamp as columns; an input of 0 is stored as 1.
 */
private fun copiesRowsChanged(state: AppState, rows: MutableState<Double>, value: Double) { setCopiesRows(rows, value.coerceIn(1.0, 20.0)); state.prefs.putDouble("gridRows", copiesRows(rows)) }
/**
 * Only negative gaps are clamped (−2 becomes 0); there is no upper limit.
 */
private fun copiesGapChanged(state: AppState, gap: MutableState<Double>, value: Double) { setCopiesGap(gap, value.coerceAtLeast(0.0)); state.prefs.putDouble("gridSpacing", copiesGap(gap)) }
/**
 * The floor is 0.1 rather than 0, so 0 becomes 0.1; unlike the grid values, this is not written to
 * prefs.
 */
private fun cutDistanceChanged(distance: MutableState<Double>, value: Double) { setCutDistance(distance, value.coerceAtLeast(0.1)) }
/**
 * Holes take the value as given, with no clamp and no pref write.
 */
private fun cutHolesChanged(holes: MutableState<Boolean>, value: Boolean) { setCutHoles(holes, value) }
/**
 * Radius is floored at 0 and saved under "boxCornerRadius".
 */
private fun boxRadiusChanged(state: AppState, radius: MutableState<Double>, value: Double) { setBoxRadius(radius, value.coerceAtLeast(0.0)); state.prefs.putDouble("boxCornerRadius", boxRadius(radius)) }
/**
 * These photo flags change only AppState and are never written to prefs.
 */
private fun photoBackgroundRemoved(state: AppState, value: Boolean) { state.backgroundRemoved = value }
/**
 * laserReady is set exactly as passed, like backgroundRemoved above.
 */
private fun photoLaserReady(state: AppState, value: Boolean) { state.laserReady = value }

/**
 * The slider Float is widened to Double, so 1.25f becomes 1.25. Only saturation differs in the
 * copy handed to photoAdjust.
 */
private fun photoSaturation(state: AppState, item: JobItem, c: ItemContent.Image, v: Float) { photoAdjust(state, item, c) { it.copy(saturation = v.toDouble()) } }

/**
 * The unit choice is saved, so it is restored on the next launch.
 */
private fun sizeInchesSelected(state: AppState, inches: MutableState<Boolean>) { setSizeInches(inches, true); state.prefs.putBoolean("sizeInches", true) }
/**
 * Millimetres is the false case of the same sizeInches flag and the same "sizeInches" pref key.
 */
private fun sizeMillimetresSelected(state: AppState, inches: MutableState<Boolean>) { setSizeInches(inches, false); state.prefs.putBoolean("sizeInches", false) }
