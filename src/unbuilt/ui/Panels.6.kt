/*
 * Draws one row of the object list. The row shows an eye toggle for hiding, then the object's name
 * or an inline rename field, then a trailing glyph. It handles clicks for selection and
 * right-clicks for a context menu. Selecting, hiding, renaming, duplicating, grouping and deleting
 * are all passed to AppState, and the row keeps only its own rename flag and draft name.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState
import com.velnezo.desktop.canGroup
import com.velnezo.desktop.canUngroup
import com.velnezo.desktop.duplicateSelection
import com.velnezo.desktop.selectedIDs
import com.velnezo.desktop.groupSelection
import com.velnezo.desktop.isMultiSelection
import com.velnezo.desktop.ungroupSelection

@Composable
private fun ObjectRow(state: AppState, item: JobItem) {
    // selected sets both the row tint and the accent colour of the name below.
    val selected = item.id in state.selectedIDs
    // Read here and captured by the click handler below. Shift and Ctrl both pass the same flag to
    // selectTree, so they behave alike.
    val keys = LocalWindowInfo.current.keyboardModifiers
    // Keyed on item.id so a rename left open doesn't carry over when this row is reused for a
    // different object.
    val renaming = remember(item.id) { mutableStateOf(false) }

    // Right-click menu. If this row is part of a multi-selection, act on the whole
    // selection (duplicate/group/ungroup/delete "N objects"); otherwise — or on a row
    // outside the selection — act on just this object. Built each time the menu opens.
    val menu = remember(state, item, renaming) {
        {
            // Counted when the menu opens, so the "N objects" labels match the selection at that
            // moment.
            val n = state.selectedIDs.size
            // Example: with three objects selected, right-clicking one of them offers "Duplicate 3
            // objects" and "Delete 3 objects", while right-clicking an unselected row gives the
            // single-object menu. listOfNotNull drops Group and Ungroup when canGroup or
            // canUngroup is false. In the single menu, Delete first makes this object the only
            // selection, so deleteSelection removes only this object.
            if (state.isMultiSelection && item.id in state.selectedIDs) listOfNotNull(
                ContextMenuItem("Duplicate $n objects") { state.duplicateSelection() },
                if (state.canGroup) ContextMenuItem("Group") { state.groupSelection() } else null,
                if (state.canUngroup) ContextMenuItem("Ungroup") { state.ungroupSelection() } else null,
                ContextMenuItem("Delete $n objects") { state.deleteSelection() },
            ) else listOf(
                ContextMenuItem("Rename…") { renaming.value = true },
                ContextMenuItem("Duplicate") { state.duplicate(item.id) },
                ContextMenuItem("Delete") { state.setSelection(item.id); state.deleteSelection() },
            )
        }
    }

    // Wrap the whole row: right-click shows the menu. Click selects; ctrl/shift toggles.
    ContextMenuArea(items = menu) {
        // The tint is the accent colour at 7% alpha. Modifiers apply in order, and clickable comes
        // before padding, so the 2 dp padding still counts as part of the clickable area.
        Row(
            modifier = Modifier.fillMaxWidth()
                .then(if (selected) Modifier.background(BB.accent.copy(alpha = 0.07f)) else Modifier)
                .clickable { state.selectTree(item.id, keys.isShiftPressed || keys.isCtrlPressed) }
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hiding is separate from selection. Clicking the eye toggles hidden state for this
            // object without selecting it.
            Eye(hidden = item.id in state.hiddenIDs) { state.toggleHidden(item.id) }
            // While renaming, the field takes the same weighted slot as the name Text, so the eye
            // and the trailing glyph stay where they are.
            if (renaming.value) {
                // Remembered only while the rename branch is composed, so each new rename starts
                // from the current name rather than earlier unsaved text.
                var text by remember { mutableStateOf(item.name) }
                // onValueChange updates only the local text. Nothing reaches state until Enter
                // calls state.rename.
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    singleLine = true,
                    textStyle = TextStyle(color = BB.text, fontSize = 13.sp),
                    cursorBrush = SolidColor(BB.accent),
                    modifier = Modifier.weight(1f)
                        .onPreviewKeyEvent { e ->
                            when (e.key) {
                                // Enter commits and Escape cancels, discarding the typed text.
                                // Returning true consumes the key so the field never handles it.
                                Key.Enter -> { state.rename(item.id, text); renaming.value = false; true }
                                // Escape only closes the field. The draft is dropped when this
                                // branch leaves composition, and the object keeps its old name.
                                Key.Escape -> { renaming.value = false; true }
                                else -> false
                            }
                        },
                )
            } else {
                // Selected rows show the name in the accent colour, on top of the row tint.
                Text(
                    item.name, color = if (selected) BB.accent else BB.text,
                    fontSize = 13.sp, modifier = Modifier.weight(1f),
                )
            }
            Text(
                "\uF7F2", color = BB.accent, modifier = Modifier.padding(end = 4.dp),
            )
        }
    }
}
