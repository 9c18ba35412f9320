/*
 * Wraps reads and writes of caller-owned MutableState holders, grouped by panel section, plus
 * handlers for a number field that takes all of its state as parameters. The getters return .value
 * and the setters assign it with no range checks, so each write reaches every composable that
 * reads the same holder. The focus and Done handlers both commit through numberFieldCommit. The
 * value-change handler reports each parseable keystroke at once and resets the commit count.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import com.velnezo.core.ImageAdjustments
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState

// --- Copies ---

private fun copiesSetCols(cols: MutableState<Double>, value: Double) {
    // Stores the value as given; nothing here rounds the column count or rejects zero or negative
    // values.
    cols.value = value
}

private fun copiesRows(rows: MutableState<Double>): Double = rows.value

private fun copiesSetRows(rows: MutableState<Double>, value: Double) {
    rows.value = value
}

private fun copiesGap(gap: MutableState<Double>): Double = gap.value

private fun copiesSetGap(gap: MutableState<Double>, value: Double) {
    gap.value = value
}

// --- Cut outline and box ---

private fun cutDistance(distance: MutableState<Double>): Double = distance.value

private fun cutSetDistance(distance: MutableState<Double>, value: Double) {
    distance.value = value
}

private fun cutHoles(holes: MutableState<Boolean>): Boolean = holes.value

private fun cutSetHoles(holes: MutableState<Boolean>, value: Boolean) {
    holes.value = value
}

private fun boxRadius(radius: MutableState<Double>): Double = radius.value

private fun boxSetRadius(radius: MutableState<Double>, value: Double) {
    radius.value = value
}

private fun photoOpen(open: MutableState<Boolean>): Boolean = open.value

private fun photoSetOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// --- Size ---

private fun sizeInches(inches: MutableState<Boolean>): Boolean = inches.value

private fun sizeSetInches(inches: MutableState<Boolean>, value: Boolean) {
    inches.value = value
}

private fun sizeSetKeep(keep: MutableState<Boolean>, value: Boolean) {
    keep.value = value
}

// --- Multi selection ---

private fun multiName(name: MutableState<String>): String = name.value

private fun multiSetName(name: MutableState<String>, value: String) {
    name.value = value
}

// --- Presets ---

private fun presetsSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun presetsSetSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

private fun presetsConfirmDelete(confirmDelete: MutableState<Boolean>): Boolean = confirmDelete.value

private fun presetsSetConfirmDelete(confirmDelete: MutableState<Boolean>, value: Boolean) {
    confirmDelete.value = value
}

private fun saveName(name: MutableState<String>): String = name.value

private fun saveSetName(name: MutableState<String>, value: String) {
    name.value = value
}

private fun saveMarksLight(marksLight: MutableState<Boolean>): Boolean = marksLight.value

private fun saveSetMarksLight(marksLight: MutableState<Boolean>, value: Boolean) {
    marksLight.value = value
}

// --- Rename ---

private fun renameDraft(draft: MutableState<String>): String = draft.value

private fun renameSetDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

// --- Sheets ---

private fun sheetsMenu(menu: MutableState<Boolean>): Boolean = menu.value

private fun sheetsSetMenu(menu: MutableState<Boolean>, value: Boolean) {
    menu.value = value
}

// --- Number field ---

private fun KeyboardActionScope.numberFieldOnDone(
    onChange: (Double) -> Unit,
    text: MutableState<String>,
    commits: MutableState<Int>,
) {
    // The keyboard Done action commits the same way as losing focus.
    numberFieldCommit(onChange, text, commits)
}

// Commits the typed text when the field loses focus.
private fun numberFieldOnFocusChanged(
    focused: MutableState<Boolean>,
    onChange: (Double) -> Unit,
    text: MutableState<String>,
    commits: MutableState<Int>,
    focusState: FocusState,
) {
    // Commits only on the change from focused to unfocused, so focus events on a field that never
    // had focus do not commit.
    if (focused.value && !focusState.isFocused) {
        // This handler takes no typed flag, so any loss of focus after holding it commits, edited
        // or not.
        numberFieldCommit(onChange, text, commits)
    }
    // Stored after the check so the next focus event compares against this one.
    focused.value = focusState.isFocused
}

// Accepts a comma as the decimal separator and reports every parseable value.
private fun numberFieldOnValueChange(
    text: MutableState<String>,
    commits: MutableState<Int>,
    value: Double,
    onChange: (Double) -> Unit,
    typed: MutableState<Boolean>,
    newText: String,
) {
    // The raw text is kept even when it does not parse, so partial input such as "-" stays in the
    // field.
    text.value = newText
    // Any edit resets the commit count to zero.
    commits.value = 0
    // "1,5" becomes "1.5" and reports 1.5; empty or unparseable text reports nothing and leaves
    // the last value in place.
    newText.replace(',', '.').toDoubleOrNull()?.let {
        // The typed flag is set only for a value that differs from the current one, but onChange
        // still runs for an equal value.
        if (it != value) {
            typed.value = true
        }
        // Runs on every parseable keystroke, so typing "12" reports 1.0 and then 12.0 before the
        // field is ever left.
        onChange(it)
    }
}
