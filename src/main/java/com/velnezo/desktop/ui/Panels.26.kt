package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.JobItem
import com.velnezo.core.Rect
import com.velnezo.desktop.AppState
import com.velnezo.desktop.groupTitle
import com.velnezo.desktop.setHidden

// A group's row: visibility eye, expand toggle, and either the group's name
// and size or an inline rename field.
@Composable
private fun groupRowContent(
    state: AppState,
    ids: Set<String>,
    group: String,
    members: List<JobItem>,
    box: Rect,
    selected: Boolean,
    isOpen: Boolean,
    toggle: () -> Unit,
    renaming: MutableState<Boolean>,
) {
    // Tapping the row selects the whole group and uses the first member as the primary item, so
    // members must not be empty; first() throws on an empty list.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) BB.ember.copy(alpha = 0.2f) else Color.Transparent)
            .clickable { state.setSelection(ids, members.first().id) }
            .padding(horizontal = 4.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val allHidden = members.all { it.hidden }
        // The eye shows hidden only when every member is hidden. Tapping sets all members to the
        // opposite, so a mixed group becomes fully hidden.
        Eye(allHidden) { setHidden(state, ids, !allHidden) }
        // The chevron has its own clickable, so tapping it expands or collapses the group instead
        // of changing the selection.
        Icon(
            if (isOpen) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
            contentDescription = if (isOpen) "Hide what's in this group" else "Show what's in this group",
            modifier = Modifier.size(18.dp).clip(CircleShape).clickable { toggle() },
            tint = BB.secondary,
        )
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Default.FilterNone, contentDescription = null, modifier = Modifier.size(12.dp), tint = BB.secondary)
        Spacer(Modifier.width(6.dp))
        // Both save and cancel leave rename mode. A group with no stored name starts editing from
        // an empty field.
        if (renaming.value) {
            RenameField(
                start = state.document.groupName(group).orEmpty(),
                save = { name -> state.renameGroup(group, name); renaming.value = false },
                cancel = { renaming.value = false },
            )
        } else {
            // weight(1f) takes the spare width and pushes the size label to the row's end.
            Text(
                groupTitle(state, group),
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                maxLines = 1,
            )
            // toInt() truncates toward zero, so a 12.9 by 4.2 box reads "12×4 mm".
            Text(
                "${box.width.toInt()}×${box.height.toInt()} mm",
                color = BB.secondary,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable private fun materialPickerLabel(state: AppState) {
    Text(state.material ?: "Choose…")
}
