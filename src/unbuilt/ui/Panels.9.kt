/*
 * Builds the Compose controls for a text item: one set positions text placed along a shape's path,
 * and another sets the line alignment of multi-line text. The values passed in only decide which
 * button shows as selected. A click builds a new item with withContent and hands it back through
 * AppState, using updateSelectedPlacement for path settings and updateEngrave for line alignment.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LineAlignment
import com.velnezo.core.TextPath
import com.velnezo.desktop.AppState

/** Settings for text placed along a shape's path: position, side and removal. */
@Composable
private fun OnShapeRows(state: AppState, tp: TextPath) {
    // Generic segmented row: a button shows as selected when its value equals current. itemShape
    // gets the button's index and the option count so the first and last buttons take the end
    // shapes.
    @Composable
    fun <T> choice(label: String, options: List<Pair<String, T>>, current: T, pick: (T) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.width(60.dp), fontSize = 13.sp)
            SingleChoiceSegmentedButtonRow {
                options.forEachIndexed { index, (name, value) ->
                    SegmentedButton(
                        selected = current == value,
                        onClick = { pick(value) },
                        shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                    ) { Text(name, fontSize = 12.sp) }
                }
            }
        }
    }

    // Position along the path as a fraction: 0.0 is the start, 0.5 the middle and 1.0 the end. If
    // tp.align is any other value, no button is highlighted.
    choice(
        "Along",
        listOf("Start" to 0.0, "Centre" to 0.5, "End" to 1.0),
        tp.align,
    ) {
        // Only text content is rewritten, and other placements are left as they are. The copy
        // starts from the item's current textPath rather than from tp, so align is the only field
        // that changes.
        state.updateSelectedPlacement { placement ->
            if (placement.item.content is ItemContent.Text) {
                placement.item = placement.item.withContent(
                    ItemContent.Text(placement.item.textSettings.textPath.copy(align = it)))
            }
        }
    }
    // Side is 1, 0 or -1. The labels depend on whether the path is closed: a closed path reads as
    // Outside/Inside, an open one as Above/Below.
    choice(
        "Side",
        listOf(
            (if (tp.path.closed) "Outside" else "Above") to 1,
            "On line" to 0,
            (if (tp.path.closed) "Inside" else "Below") to -1,
        ),
        tp.side,
    ) {
        // flip is tied to side: choosing -1 sets it, while choosing 0 or 1 clears it.
        state.updateSelectedPlacement { placement ->
            if (placement.item.content is ItemContent.Text) {
                placement.item = placement.item.withContent(
                    ItemContent.Text(placement.item.textSettings.textPath.copy(
                        side = it, flip = it < 0)))
            }
        }
    }
    OutlinedButton(onClick = { state.takeTextOffShape() },
        contentPadding = CompactPadding) {
        Text("Off line", fontSize = 12.sp)
    }
}

/** Alignment of a multi-line text block — segmented Left/Centre/Right. */
@Composable
private fun LinesRow(state: AppState, item: JobItem, text: ItemContent.Text) {
    // The index for each button's shape comes from indexOf on these pairs, which works because the
    // pairs are distinct.
    val options = listOf(
        "Left" to LineAlignment.LEFT,
        "Centre" to LineAlignment.CENTER,
        "Right" to LineAlignment.RIGHT,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Lines", Modifier.width(60.dp), fontSize = 13.sp)
        SingleChoiceSegmentedButtonRow {
            // The click casts item.content to Text and applies withLineAlign. It then stores the
            // result as the engrave settings' item through updateEngrave.
            options.forEach { (label, value) ->
                SegmentedButton(
                    selected = text.align == value,
                    onClick = {
                        state.updateEngrave { settings ->
                            settings.item = item.withContent(
                                (item.content as ItemContent.Text).withLineAlign(value))
                        }
                    },
                    shape = SegmentedButtonDefaults.itemShape(index = options.indexOf(label to value),
                        count = options.size),
                ) { Text(label, fontSize = 12.sp) }
            }
        }
    }
}
