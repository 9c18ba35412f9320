/*
 * Renders one group's header row in the object list. The row has a disclosure icon, a group icon,
 * and either the group's name or an inline rename field, plus rename and ungroup buttons while the
 * whole group is selected. The row is identified by its members' shared groupID, and the member
 * ids are recomputed from members on each composition. Every selection goes through
 * state.setSelection with all member ids and the first member as the primary id, and ungroup and
 * delete then act on that selection. The context menu and the inline rename button share
 * renamingState, which is remembered per group id.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.JobItem
import com.velnezo.core.Rect
import com.velnezo.desktop.AppState
import com.velnezo.desktop.getSelectedIDs
import com.velnezo.desktop.ungroupSelection

/**
 * The opt-in is needed for onPointerEvent, an experimental Compose UI API used below.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun GroupRow(state: AppState, members: List<JobItem>, isOpen: Boolean, toggle: () -> Unit) {
    // Never empty and never null here: ObjectList passes only members filtered on a non-null group
    // ID, which include the item that triggered the row.
    val g = members.first().groupID!!
    // The MutableState object itself is kept, not just its value, so the remembered menu lambda
    // can open the editor.
    val renamingState = remember(g) { mutableStateOf(false) }
    // This is a delegated view of renamingState, so writes here and from the menu's Rename… item
    // change the same flag.
    var renaming by renamingState
    // Putting the ids in a Set collapses duplicates, and it is the form setSelection and
    // containsAll take.
    val ids = members.map { it.id }.toSet()
    val box = members.map { it.bounds }.fold(Rect.NULL) { a, r -> a.union(r) }
    // The isNotEmpty guard matters because containsAll on an empty set is always true; the row
    // counts as selected only when every member is selected.
    val selected = ids.isNotEmpty() && getSelectedIDs(state).containsAll(ids)
    // Each destructive action first selects the whole group, because ungroupSelection and
    // deleteSelection act on the current selection, not on this row.
    val menu = remember(state, ids, members, renamingState) {
        {
            // The outer lambda is remembered, but the list is rebuilt each time ContextMenuArea
            // asks for the items.
            listOf(
                ContextMenuItem("Select group") {
                    // This makes the same selection call as a press on the row, with the first
                    // member as the primary id.
                    state.setSelection(ids, members.first().id)
                },
                ContextMenuItem("Rename…") { renamingState.value = true },
                ContextMenuItem("Ungroup") {
                    state.setSelection(ids, members.first().id)
                    ungroupSelection(state)
                },
                ContextMenuItem("Delete group") {
                    state.setSelection(ids, members.first().id)
                    state.deleteSelection()
                },
            )
        }
    }
    // Right-click opens the items produced by menu over the whole row.
    ContextMenuArea(menu) {
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected) Brand.accent.copy(0.25f) else Color.Transparent)
                .onPointerEvent(PointerEventType.Press) {
                    // Fires on any press inside the row, including on the disclosure icon, so
                    // expanding a group also selects it.
                    state.setSelection(ids, members.first().id)
                }
                .padding(horizontal = 4.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // disclosure triangle — expand/collapse the group
            Icon(
                if (isOpen) Icons.Default.ArrowDropDown else Icons.Default.ArrowDropUp,
                "expand group", Modifier.size(18.dp).clickable { toggle() }, tint = Brand.text,
            )
            Icon(Icons.Default.GridView, "group", Modifier.size(12.dp), tint = Brand.textSec)
            // While renaming is true, the editor replaces both the name text and the
            // rename/ungroup buttons.
            if (renaming) {
                // Every keystroke writes straight into document.groupNames; an unnamed group
                // starts with an empty field.
                BasicTextField(
                    value = state.document.groupNames[g].orEmpty(),
                    onValueChange = { state.document.groupNames[g] = it },
                    singleLine = true, textStyle = TextStyle(color = Brand.text, fontSize = 11.sp),
                    modifier = Modifier.weight(1f).background(Brand.bg).border(1.dp, Brand.accent)
                        .padding(horizontal = 3.dp, vertical = 2.dp),
                )
                // Only closes the editor, since the name is already stored as it is typed.
                Icon(Icons.Default.Check, "done", Modifier.size(14.dp).clickable { renaming = false }, tint = Brand.text)
            } else {
                // A missing or empty name falls back to a count, so an unnamed group of three
                // reads "Group (3)". Clicking the name selects the group just as a press does.
                Text(
                    state.document.groupNames[g].orEmpty().ifEmpty { "Group (${members.size})" },
                    Modifier.weight(1f).clickable { state.setSelection(ids, members.first().id) },
                    fontSize = 11.sp, color = Brand.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Rename and ungroup buttons appear only while the whole group is selected.
                if (selected) {
                    // Opens the same inline editor as the menu's Rename… item.
                    IconButton(onClick = { renaming = true }, modifier = Modifier.size(18.dp)) {
                        Icon(Icons.Default.Edit, "rename", Modifier.size(12.dp), tint = Brand.text)
                    }
                    // Matches the menu's Ungroup item: the whole group is selected first, then
                    // ungroupSelection acts on that selection.
                    IconButton(
                        onClick = {
                            state.setSelection(ids, members.first().id)
                            ungroupSelection(state)
                        },
                        modifier = Modifier.size(18.dp),
                    ) {
                        Icon(Icons.Default.LinkOff, "ungroup", Modifier.size(12.dp), tint = Brand.text)
                    }
                }
            }
        }
    }
}
