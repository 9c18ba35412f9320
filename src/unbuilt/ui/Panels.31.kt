/*
 * Holds pieces of the Size panel, the multi-selection inspector and the custom preset dialogs.
 * Dialog flags and field values live in MutableState objects passed in by the caller, so the flag
 * a dialog reads is the same one these buttons reset. Buttons run remembered lambdas that call
 * state helpers (saveMyMaterial, deleteMyMaterial) and then close the dialog through the flag or
 * done. Plain handlers write to the MutableState setters, AppState fields or prefs directly.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.velnezo.desktop.AppState
import com.velnezo.desktop.deleteMyMaterial
import com.velnezo.desktop.renameGroup
import com.velnezo.desktop.resizeSelection
import com.velnezo.desktop.saveMyMaterial

/** Error colour for destructive actions. */
private val MaterialThemeError = Color(1f, 0.42f, 0.38f)

/** The Size panel's unit segmented buttons — Inches / Millimetres. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.SizeUnitSegments(
    state: AppState,
    inches: MutableState<Boolean>,
) {
    // This is read once per composition. The two segments use isInch and its negation, so exactly
    // one of them is always selected.
    val isInch = isInches(inches)
    // Remembered per state, so the segment's onClick lambda keeps a stable identity across recompositions.
    val selectInches = remember(state) { { selectFirstUnit(state, inches) } }
    SegmentedButton(
        selected = isInch,
        onClick = selectInches,
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        icon = { inchesIcon() },
        label = { inchesLabel() },
    )
    // Mirrors selectInches for the millimetre segment, with the same remember key.
    val selectMm = remember(state) { { selectSecondUnit(state, inches) } }
    SegmentedButton(
        selected = !isInch,
        onClick = selectMm,
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        icon = { mmIcon() },
        label = { mmLabel() },
    )
}

/** The Size panel's Keep-proportions checkbox — remembers the lock and persists it in the prefs. */
private fun onKeepProportionsChanged(
    state: AppState,
    keep: MutableState<Boolean>,
    value: Boolean,
) {
    // The in-memory lock is updated before the pref, so the checkbox reflects the change without
    // waiting on prefs.
    setKeepProportions(keep, value)
    // The pref is written under "sizeKeepProportions"; values saved earlier stay under whatever
    // key was used then.
    state.prefs.putBoolean("sizeKeepProportions", value)
}

/** The Size panel's corner-radius field. */
private fun onCornerRadiusChanged(
    state: AppState,
    unit: Double,
    value: Double,
) {
    // Unlike width and height, there is no sign check here; the scaled value is stored as given.
    state.cornerRadius = value * unit
}

/** The multi-selection inspector's group name field. */
private fun onGroupRenamed(
    state: AppState,
    group: String,
    name: MutableState<String>,
    value: String,
) {
    // The field's text is updated first, and renameGroup receives the text exactly as typed,
    // untrimmed.
    setGroupName(name, value)
    // renameGroup gets the same group string on every call, so only the name changes between
    // keystrokes.
    renameGroup(state, group, value)
}

/** The multi-selection inspector's header: "Group of N". */
@Composable
private fun GroupCountText(items: List<*>) {
    // Only the size is used, so the element type of items doesn't matter.
    Text("Group of ${items.size}")
}

/** The multi-selection inspector's destructive button label: "Delete N objects" (or "Delete group" when the selection is one group). */
@Composable
private fun RowScope.DeleteLabel(
    oneGroup: Boolean,
    items: List<*>,
) {
    // With oneGroup false and three items, the label reads "Delete 3 objects".
    Text(if (oneGroup) "Delete group" else "Delete ${items.size} objects", color = MaterialThemeError)
}

/** The preset delete confirmation's confirm button - removes the custom preset and dismisses. */
@Composable
private fun ConfirmDeleteButton(
    state: AppState,
    mine: String,
    confirmDelete: MutableState<Boolean>,
) {
    // Keyed on mine as well as state, so when the dialog targets a different preset the lambda is
    // rebuilt and deletes that name rather than the earlier one.
    val confirm = remember(state, mine) {
        {
            // The preset is removed before the confirmation closes.
            deleteMyMaterial(state, mine)
            setConfirmDelete(confirmDelete, false)
        }
    }
    // The label is drawn in MaterialThemeError to mark it as destructive.
    TextButton(onClick = confirm) { Text("Delete", color = MaterialThemeError) }
}

/** The preset delete confirmation's cancel button - backs out without deleting. */
@Composable
private fun CancelDeleteButton(confirmDelete: MutableState<Boolean>) {
    // Cancel only clears the flag and touches no preset.
    val cancel = remember { { setConfirmDelete(confirmDelete, false) } }
    TextButton(onClick = cancel) { Text("Cancel") }
}

/** The delete-confirmation text - names the preset about to be removed. */
@Composable
private fun DeleteConfirmText(mine: String) {
    // mine is shown as given inside curly quotes, so a preset named Oak reads Delete your preset
    // “Oak”?
    Text("Delete your preset \u201c$mine\u201d?")
}

/** The preset-save dialog's confirm button - saves the preset and dismisses; disabled while the name is blank. */
@Composable
private fun SaveButton(
    state: AppState,
    done: () -> Unit,
    trimmed: String,
    name: MutableState<String>,
    marksLight: MutableState<Boolean>,
) {
    // Keyed only on state and done. name and marksLight are read inside the lambda at click time,
    // so the saved values are current without rebuilding it on each keystroke.
    val save = remember(state, done) {
        { saveMyMaterial(state, currentName(name), isMarksLight(marksLight)); done() }
    }
    // Whitespace-only names keep the button disabled because the check uses trimmed. The click
    // still saves whatever currentName returns.
    Button(onClick = save, enabled = trimmed.isNotEmpty()) { Text("Save") }
}

/** The preset-save dialog's cancel button. */
@Composable
private fun CancelButton(done: () -> Unit) {
    // Cancel just calls done, and nothing is saved.
    TextButton(onClick = done) { Text("Cancel") }
}

/** The preset-save dialog's preset-name field - two-way binds the name. */
private fun onNameChange(
    name: MutableState<String>,
    value: String,
) {
    // The name is stored on every keystroke, which is what SaveButton's trimmed check and
    // currentName later read.
    setName(name, value)
}

/** The preset-save dialog's marks-light checkbox - two-way binds the marks-light flag. */
private fun onMarksLightChange(
    marksLight: MutableState<Boolean>,
    value: Boolean,
) {
    // The flag is stored as checked, and SaveButton reads it through isMarksLight when Save is
    // clicked.
    setMarksLight(marksLight, value)
}
