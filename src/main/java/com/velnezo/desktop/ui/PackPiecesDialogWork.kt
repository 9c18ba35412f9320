package com.velnezo.desktop.ui

import androidx.compose.runtime.MutableState
import com.velnezo.desktop.AppState
import com.velnezo.core.Rect
import com.velnezo.desktop.PackOutcome
import com.velnezo.desktop.packPieces

/**
 * Packs the pieces onto the chosen sheet, stores the outcome in [outcome] and clears [working].
 */
internal suspend fun packPiecesWork(
    state: AppState,
    intoMaterial: MutableState<Boolean>,
    inches: MutableState<Boolean>,
    w: MutableState<Double>,
    h: MutableState<Double>,
    gap: MutableState<Double>,
    turn: MutableState<Boolean>,
    fill: MutableState<Boolean>,
    outcome: MutableState<PackOutcome?>,
    working: MutableState<Boolean>
) {
    // The sheet comes from the dialog's size fields together with its unit and material choices.
    val sheet = packPiecesDialogSheet(state, intoMaterial, inches, w, h)
    // The gap never goes below 0.5.
    val gapMm = maxOf(0.5, gap.value)
    // The options are read once here, so later edits in the dialog don't change this run.
    val rotate = turn.value
    val fillWithCopies = fill.value
    val result = state.packPieces(sheet, gapMm, rotate, fillWithCopies)
    // The outcome is set before [working] is cleared, so the result is already there when busy
    // ends.
    outcome.value = result
    working.value = false
}

/**
 * The sheet the pack dialog packs onto, in bed millimetres from the front-left corner: the typed
 * material size (inches turned into millimetres) when packing into the material, else the whole
 * work area.
 */
internal fun packPiecesDialogSheet(
    state: AppState,
    intoMaterial: MutableState<Boolean>,
    inches: MutableState<Boolean>,
    w: MutableState<Double>,
    h: MutableState<Double>,
): Rect {
    if (!intoMaterial.value) return Rect(0.0, 0.0, state.profile.workWidth, state.profile.workHeight)
    val unit = if (inches.value) 25.4 else 1.0
    return Rect(0.0, 0.0, w.value * unit, h.value * unit)
}
