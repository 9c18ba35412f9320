package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.JobItem
import com.velnezo.core.Layer
import com.velnezo.desktop.AppState
import com.velnezo.desktop.selectedIDs
import com.velnezo.desktop.setHidden

@Composable
private fun LayerCard(state: AppState, layer: Layer) {
    // Writes the changed layer back into the document
    fun set(l: Layer) = state.updateLayer(l)
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each toggle writes only its own field. Hidden and Visible are separate flags, and
        // neither updates the other.
        Toggle(
                label = "Hidden",
                value = layer.hidden,
                onChange = fun(it: Boolean) { set(layer.copy(hidden = it)) }
        )
        Toggle(
                label = "Lock",
                value = layer.locked,
                onChange = fun(it: Boolean) { set(layer.copy(locked = it)) }
        )
        Toggle(
                label = "Visible",
                value = layer.isVisible,
                onChange = fun(it: Boolean) { set(layer.copy(isVisible = it)) }
        )
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ObjectRow(state: AppState, item: JobItem) {
    val selected = item.id in state.selectedIDs
    val keys = LocalWindowInfo.current.keyboardModifiers
    var renaming by remember { mutableStateOf(false) }
    // Selected rows get an ember tint at 0.25 alpha for the primary selection and 0.15 for the
    // other selected items. Unselected rows stay transparent.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(
                        if (selected)
                        BB
                                .ember.copy(alpha = (
                                            if ((state.selection == item.id))
                                                0.25f
                                            else
                                            0.15f))
                 else Color.Transparent
    )
    .clickable(
    onClick = fun() {
    // Shift or Ctrl toggles the item in the multi-selection; a plain click selects only it
    if ((!keys.isShiftPressed && !keys.isCtrlPressed)) {
        // A plain click replaces the whole selection with this item.
        state.setSelection(item.id)
    } else {
        // Modifier click flips membership. Shift-clicking b with {a, b} selected gives {a};
        // clicking c gives {a, b, c}.
        val ids = (
        (state.selectedIDs.let { set: Set<String> ->
    if (set.contains(item.id)) (set.minus(item.id)) else (set + item.id)
    }
    )
    )
    // The clicked item stays primary only if the toggle added it. Removing it clears the primary
    // to null, even when other items remain selected.
    state.setSelection(ids, if (ids.contains(item.id)) item.id else null)
    }
    }
    )
    .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Eye toggle — hides this object. Per-object hidden flag.
        Eye(
                hidden = item.hidden,
                toggle = fun() {
                    // Flips the hidden flag of this one item only, leaving the rest of the
                    // selection unchanged.
                    state.setHidden(
                            setOf<String>(item.id),
                            !item.hidden)
                }
        )
        // Layer-coloured dot, dimmed to 35% while the item is hidden.
        Box(
            modifier =
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(
                        layerColor(state.document.layer(item.layerID),
                                    state.document)
                            .copy(alpha = (if ((item.hidden)) 0.35f else 1f))
                    )
        )
        Spacer(Modifier.width(8.dp))
        if (renaming) {
            RenameField(
                start = item.name,
                save = fun(n: String) {
                    // Whitespace-only or empty input keeps the old name, but renaming still ends.
                    val s = n.trim()
                    val s1 = if ((s.isNotEmpty())) (s) else null
                    if (s1 != null) state.updateItem(item.copy(name = s1))
                    renaming = false
                },
                cancel = fun() {
                    renaming = false
                }
            )
        } else {
            // Weight 1 makes the name take the free space, pushing the badge and size to the right
            // edge.
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                color = if (item.hidden) BB.secondary else BB.text,
                fontSize = 13.sp,
                maxLines = 1
            )
            // The sheet badge, such as "S2", appears only when a sheet is set.
            item.sheet?.let { it: Int ->
                Text(
                    text = "S$it",
                    modifier =
                        Modifier
                            .padding(end = 6.dp)
                            .background(BB.line, RoundedCornerShape(6.dp))
                            .padding(horizontal = 4.dp),
                    color = BB.secondary,
                    fontSize = 10.sp
                )
            }
            // toInt truncates rather than rounds, so 12.9 × 40.2 shows as "12×40 mm".
            Text(
                text = "${(item.width.toInt())}×${(item.height.toInt())} mm",
                color = BB.secondary,
                fontSize = 11.sp
            )
        }
    }
}
