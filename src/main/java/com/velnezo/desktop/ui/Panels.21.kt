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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.Sheets
import com.velnezo.desktop.AppState
import com.velnezo.desktop.addSheet
import com.velnezo.desktop.canMakeLayeredPicture
import com.velnezo.desktop.checkSheets
import com.velnezo.desktop.selectedIDs
import com.velnezo.desktop.makeLayeredPicture
import com.velnezo.desktop.makeSheetOutlines
import com.velnezo.desktop.putSelectionOnSheet
import com.velnezo.desktop.selectSheet
import kotlin.collections.toSet

// === Sheets panel =========================================================

@Composable
private fun SheetsSection(state: AppState) {
    // List of sheets, drawn topmost first so the front of the picture is at the top.
    val doc = state.document
    val sheets = doc.sheetCount
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel("Sheets"); Spacer(Modifier.weight(1f))
        IconButton(onClick = { state.addSheet() }, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Filled.Add, contentDescription = "Add a sheet")
        }
    }
    // The automatic step: photo plus outlines in, stacked pieces out. Offered only when it can run.
    if (state.canMakeLayeredPicture) {
        OutlinedButton(onClick = { state.makeLayeredPicture() }, contentPadding = compactPadding) {
            Text("Make sheets from this picture")
        }
    }
    // Returning here also hides the filter note, the check buttons and any listed issues while
    // there are no sheets.
    if (sheets == 0) {
        Caption("For stacked designs: each sheet is a piece of wood, sheet 1 at the back. " +
            "Add sheets, then put pieces on them. For a photo: draw an outline round each part " +
            "that should stand out, select the photo and the outlines, and Make sheets.")
        return
    }

    // Sheet numbers run from 1 to sheetCount. Counting down draws the highest number first, so the
    // list matches the stacking order.
    for (n in sheets downTo 1) {
        // This scans every item once per sheet. With 5 sheets and 200 items, that is 1000 checks
        // each time the panel is drawn.
        val count = doc.items.count { it.sheet == n }
        val single = state.sheetFilter == n
        // The menu flag is keyed by n, so a row that later shows a different sheet number starts
        // with its menu closed.
        var menu by remember(n) { mutableStateOf(false) }
        // The menu hangs off the row, so both sit in one box.
        Box {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (single) BB.ember.copy(alpha = 0.18f)
                                else BB.panelRaised)
                    .clickable { state.selectSheet(n) }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // The eye has its own clickable inside the row's clickable. A tap on it switches
                // the one-sheet filter on or off and does not select the sheet. Tapping the eye on
                // the filtered sheet clears the filter.
                Icon(
                    if (single) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                    if (single) "Show every sheet again" else "Show and burn only this sheet",
                    modifier = Modifier.size(22.dp).clip(CircleShape)
                        .clickable { state.sheetFilter = if (single) null else n }.padding(3.dp),
                    tint = if (single) BB.ember else BB.secondary)
                // The when picks the first branch that matches. With a single sheet, n is both 1
                // and sheets, so that sheet is labelled "back", not "front".
                val tag = when (n) {
                    1 -> "Sheet $n \u00b7 back"
                    sheets -> "Sheet $n \u00b7 front"
                    else -> "Sheet $n"
                }
                Text(tag, modifier = Modifier.padding(start = 4.dp), fontSize = 13.sp,
                    softWrap = false, maxLines = 1)
                Text("  $count", color = BB.secondary, fontSize = 11.sp, softWrap = false, maxLines = 1)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { state.putSelectionOnSheet(n) },
                    enabled = state.selectedIDs.isNotEmpty(), contentPadding = compactPadding) {
                    Text("Put selection here")
                }
                Text("\u22ef",
                    modifier = Modifier.clickable { menu = true }.padding(horizontal = 4.dp),
                    color = BB.secondary, fontSize = 14.sp)
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Each menu action closes the menu before it changes the sheets.
                DropdownMenuItem(text = { Text("Move sheet up") }, onClick = { menu = false; state.moveSheet(n, -1) })
                DropdownMenuItem(text = { Text("Move sheet down") }, onClick = { menu = false; state.moveSheet(n, +1) })
                DropdownMenuItem(text = { Text("Remove sheet") }, onClick = { menu = false; state.removeSheet(n) })
            }
        }
    }

    if (state.sheetFilter != null) {
        Text(
            "Showing one sheet: only it frames and burns. Put that sheet's wood on the bed, " +
                "burn, then do the next.",
            color = BB.ember, fontSize = 12.sp)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = { state.checkSheets() }, contentPadding = compactPadding) {
            Text("Check the design")
        }
        OutlinedButton(onClick = { state.makeSheetOutlines() }, contentPadding = compactPadding) {
            Text("Make sheet outlines")
        }
    }
    for (issue in state.sheetIssues) {
        // Only NOTHING_UNDER is shown as a warning in ember. Every other kind gets the info mark
        // in the secondary colour.
        val warn = issue.kind == Sheets.Kind.NOTHING_UNDER
        Text((if (warn) "\u26a0 " else "\u24d8 ") + issue.message,
            modifier = Modifier.fillMaxWidth()
                .clickable { state.setSelection(issue.itemIDs.toSet(), null) }
                .padding(vertical = 2.dp),
            color = if (warn) BB.ember else BB.secondary, fontSize = 12.sp)
    }
}
