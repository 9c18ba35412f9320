package com.velnezo.desktop.ui

import androidx.compose.runtime.MutableState
import com.velnezo.desktop.AppState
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
    val gapPx = maxOf(0.5, gap.value)
    // The options are read once here, so later edits in the dialog don't change this run.
    val rotate = turn.value
    val tail = fill.value
    val result = packPieces(state, sheet, gapPx, rotate, tail)
    // The outcome is set before [working] is cleared, so the result is already there when busy
    // ends.
    outcome.value = result
    working.value = false
}
