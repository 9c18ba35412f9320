/*
 * Builds the sheet and shape controls: a confirm button that saves the caller's rename draft, the
 * three items of a per-sheet dropdown menu, and a segmented row of single-choice buttons. The
 * caller owns the MutableState values passed in, the draft text and the menu's open flag, and
 * these functions only read or clear them. Sheet actions go to AppState and name their sheet by
 * the number n.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState
import com.velnezo.desktop.putSelectionOnSheet
import com.velnezo.desktop.removeSheet
import com.velnezo.desktop.selectSheet
import com.velnezo.desktop.selectedIDs

/**
 * A red tone used only for the remove-sheet label, which sets it apart from the other menu items
 * drawn in InkLevel5.
 */
private val MaterialThemeError = Color(1.0f, 0.42f, 0.38f)

@Composable
private fun renameFieldConfirmButton(
    save: (String) -> Unit,
    draft: MutableState<String>,
) {
    // Reads the draft at click time, so the latest typed text is saved.
    TextButton(onClick = { save(draft.value) }) { Text("Rename", color = InkLevel5) }
}

/**
 * n is shown as given, so the label names the same number that is passed to removeSheet.
 */
@Composable
private fun removeSheetLabel(n: Int) {
    Text("Remove sheet $n", color = MaterialThemeError)
}

/**
 * Adds three DropdownMenuItem entries to the caller's menu column. n goes unchanged to
 * selectSheet, putSelectionOnSheet and removeSheet, and menu is the caller's open flag. "Move
 * selection here" is disabled whenever selectedIDs is empty at composition time.
 */
@Composable
private fun ColumnScope.sheetMenuItems(
    state: AppState,
    n: Int,
    menu: MutableState<Boolean>,
) {
    // Every item closes the menu after acting, so the menu never stays open on a changed sheet
    // list.
    DropdownMenuItem(
        text = { Text("Switch to this sheet", color = InkLevel5) },
        onClick = {
            state.selectSheet(n)
            menu.value = false
        },
    )
    // Moves the selection to this sheet.
    DropdownMenuItem(
        text = { Text("Move selection here", color = InkLevel5) },
        onClick = {
            state.putSelectionOnSheet(n)
            menu.value = false
        },
        enabled = state.selectedIDs.isNotEmpty(),
    )
    // Removal runs straight away on click.
    DropdownMenuItem(
        text = { removeSheetLabel(n) },
        onClick = {
            state.removeSheet(n)
            menu.value = false
        },
    )
}

@Composable
private fun choiceLabel(name: String) {
    // Kept to one unwrapped line so a long name cannot make its button taller.
    Text(name, fontSize = 12.sp, softWrap = false, maxLines = 1)
}

/** Segmented single-choice shape row. */
@Composable
private fun <T> SingleChoiceSegmentedButtonRowScope.shapeChoiceButtons(
    options: List<Pair<String, T>>,
    current: T,
    pick: (T) -> Unit,
) {
    // Selection is by equality with current, so two options with equal values would both show as
    // selected. itemShape(i, size) rounds only the outer corners of the first and last buttons.
    options.forEachIndexed { i, (name, value) ->
        SegmentedButton(
            selected = current == value,
            onClick = { pick(value) },
            shape = SegmentedButtonDefaults.itemShape(i, options.size),
            icon = {},
            label = { choiceLabel(name) },
        )
    }
}
