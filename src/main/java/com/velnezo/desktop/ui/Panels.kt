/*
 * Draws the left sidebar (material, layers, object list and sheets) and the right inspector
 * (settings for the selected object, group or multi-selection) of the desktop editor with Compose.
 * Every panel reads the shared AppState passed down from Sidebar or Inspector, and writes back
 * only through that state's methods and properties. What the panels keep for themselves is
 * short-lived: open menus, rename drafts, typed text and expanded groups. A few inspector settings
 * persist through state.prefs: grid size, gap, box corner radius, size unit and keep proportions.
 * NumberField is the common numeric input, and small helpers near the end build menu contents and
 * photo adjustments for the larger composables.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AlignHorizontalCenter
import androidx.compose.material.icons.filled.AlignHorizontalLeft
import androidx.compose.material.icons.filled.AlignHorizontalRight
import androidx.compose.material.icons.filled.AlignVerticalBottom
import androidx.compose.material.icons.filled.AlignVerticalCenter
import androidx.compose.material.icons.filled.AlignVerticalTop
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.HorizontalDistribute
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Polyline
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Rotate90DegreesCcw
import androidx.compose.material.icons.filled.Rotate90DegreesCw
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerticalDistribute
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.platform.SystemFont
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.DitherMethod
import com.velnezo.core.ImageAdjustments
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Layer
import com.velnezo.core.LayerMode
import com.velnezo.core.LineAlignment
import com.velnezo.core.MachineProfile
import com.velnezo.core.Rect
import com.velnezo.core.Sheets
import com.velnezo.core.TextPath
import com.velnezo.desktop.Align
import com.velnezo.desktop.AppState
import com.velnezo.desktop.GUIDE_LAYER
import com.velnezo.desktop.addSheet
import com.velnezo.desktop.align
import com.velnezo.desktop.canDistribute
import com.velnezo.desktop.canGroup
import com.velnezo.desktop.canMakeLayeredPicture
import com.velnezo.desktop.canUngroup
import com.velnezo.desktop.centerSelectionGroupOnBed
import com.velnezo.desktop.checkSheets
import com.velnezo.desktop.deleteMyMaterial
import com.velnezo.desktop.distribute
import com.velnezo.desktop.duplicateSelection
import com.velnezo.desktop.getAllPresets
import com.velnezo.desktop.getBuiltInMaterialNames
import com.velnezo.desktop.getMyMaterialNames
import com.velnezo.desktop.getSettingsToSave
import com.velnezo.desktop.groupSelection
import com.velnezo.desktop.groupTitle
import com.velnezo.desktop.isMultiSelection
import com.velnezo.desktop.isMyMaterial
import com.velnezo.desktop.makeLayeredPicture
import com.velnezo.desktop.makeSheetOutlines
import com.velnezo.desktop.moveSelection
import com.velnezo.desktop.moveSheet
import com.velnezo.desktop.packUnits
import com.velnezo.desktop.platform.FontCatalog
import com.velnezo.desktop.putSelectionOnSheet
import com.velnezo.desktop.removeSheet
import com.velnezo.desktop.renameGroup
import com.velnezo.desktop.resizeSelection
import com.velnezo.desktop.saveMyMaterial
import com.velnezo.desktop.selectSheet
import com.velnezo.desktop.selectedGroup
import com.velnezo.desktop.selectedIDs
import com.velnezo.desktop.selectedItems
import com.velnezo.desktop.selectionBounds
import com.velnezo.desktop.setHidden
import com.velnezo.desktop.showSheets
import com.velnezo.desktop.startEditingPoints
import com.velnezo.desktop.ungroupSelection
import kotlin.collections.toSet
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Font families keyed by name.
private val systemFonts: MutableMap<String, FontFamily> = mutableMapOf()

// Rounds to one decimal, e.g. 12.34 to 12.3 and -0.05 to -0.0.
private fun Double.roundToTenth(): Double = Math.round(this * 10) / 10.0

/** A font menu entry: the family's name drawn in that family. */
@Composable
private fun fontPickerItemLabel(family: String) {
    // Each entry gets its face through the systemFont cache, so opening the menu again reuses the
    // families already built.
    Text(family, fontFamily = systemFont(family))
}

// Section label: 11sp, bold, 0.6sp letter-spacing, uppercase, secondary colour.
@Composable
fun SectionLabel(text: String) {
    // The text is uppercased here, so callers pass ordinary casing such as "Cut outline".
    Text(
        text = text.uppercase(),
        color = BB.secondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.6.sp,
    )
}

// The 11/14sp caption text.
@Composable
fun Caption(text: String) {
    // Same colour and size as SectionLabel, but it keeps the caller's casing and regular weight,
    // and it may wrap over several lines.
    Text(
        text = text,
        color = BB.secondary,
        fontSize = 11.sp,
        lineHeight = 14.sp,
    )
}

/** A small labelled number input that commits on Enter or when it loses focus. */
@Composable
fun NumberField(label: String, value: Double, width: Int = 76, decimals: Int = 0, onChange: (Double) -> Unit) {
    // Formats a number with the field's number of decimals.
    fun shown(v: Double): String = "%.${decimals}f".format(v)

    // The shown text is held apart from value, so partial input such as "-" or an empty box can
    // stay in the field without being forced back to a number. It starts as value formatted with
    // decimals: 2.0 with one decimal shows "2.0".
    val text = remember { mutableStateOf(shown(value)) }
    // Mirrors the field's last focus state, so onFocusChanged can tell a real loss of focus (true
    // to false) from other focus callbacks.
    var focused by remember { mutableStateOf(false) }
    // Counts commits since the last keystroke. It is a key of the effect, so every Enter or blur
    // reruns the effect and reformats, even when the committed number equals value and value does
    // not change.
    var commits by remember { mutableStateOf(0) }
    // Marks that the latest change of value came from a keystroke in this field. The effect clears
    // it after each run.
    var typed by remember { mutableStateOf(false) }
    // Reformats the text from the value unless the user is still typing into the focused field.
    androidx.compose.runtime.LaunchedEffect(value, commits) {
        // Worked case with decimals 1: typing "1.25" sends 1.25 through onValueChange. If the
        // caller feeds 1.25 back as value, the effect sees focused, commits 0 and typed, so the
        // text stays "1.25" rather than jumping to "1.3". Pressing Enter raises commits, the
        // effect reruns, and the text becomes "1.3". A change of value while typed is false always
        // reformats.
        if (!focused || commits > 0 || !typed) text.value = shown(value)
        // Cleared after each run, so the next change of value that does not come from a keystroke
        // reformats the text.
        typed = false
    }
    // Sends the text's number to onChange and bumps commits so the effect reformats. Text that
    // does not parse, including an empty field, commits 0.0. It is reached three ways: the IME
    // Done action, an Enter key release caught by onPreviewKeyEvent, and loss of focus.
    fun commit() {
        val v = text.value.toDoubleOrNull() ?: 0.0
        onChange(v)
        commits += 1
    }
    // The column width is the width parameter taken as dp, so callers size fields for their
    // expected digits: 56 for Passes, 96 for Speed mm/min.
    Column(Modifier.width(width.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = BB.secondary, fontSize = 10.sp, maxLines = 1)
        // A keystroke that parses to a number different from value is sent at once, so the design
        // updates while typing. Text that does not parse, such as "" or "-", is kept in the box
        // but not sent. Each keystroke resets commits to 0, so the effect does not reformat
        // mid-typing.
        BasicTextField(
            value = text.value,
            onValueChange = { s ->
                text.value = s
                commits = 0
                s.toDoubleOrNull()?.let { v -> if (v != value) onChange(v) }
                typed = true
            },
            singleLine = true,
            textStyle = TextStyle(color = BB.text, fontSize = 14.sp),
            cursorBrush = androidx.compose.ui.graphics.SolidColor(BB.ember),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { commit() }),
            modifier = Modifier.fillMaxWidth().background(BB.background, RoundedCornerShape(6.dp)).border(1.dp, BB.line, RoundedCornerShape(6.dp))
                .onFocusChanged { fs ->
                    if (focused && !fs.isFocused) commit()
                    // Updated after the check above, so commit runs only when focus actually moves
                    // away from this field, not on callbacks that keep it unfocused.
                    focused = fs.isFocused
                }
                .onPreviewKeyEvent { e ->
                    if (e.key == Key.Enter && e.type == KeyEventType.KeyUp) { commit(); true } else false
                }
                .padding(horizontal = 8.dp, vertical = 7.dp),
        )
    }
}

/**
 * Lists the document's objects in document order. Each grouped object is drawn instead under one
 * group row, placed where the group's first member appears. open holds the IDs of expanded groups
 * and lives only while this list stays composed. Example: items a, b(g1), c, d(g1) give the rows
 * a, g1, c. Expanding g1 adds b and d, indented under it.
 */
@Composable
private fun ObjectList(state: AppState) {
    var open by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Rebuilt on every composition. add returns false for a group already emitted, which skips the
    // group's later members.
    val seen = LinkedHashSet<String>()
    for (item in state.document.items) {
        val g = item.groupID
        if (g == null) { // ungrouped object -> its own row
            ObjectRow(state, item)
        } else if (seen.add(g)) { // emit the whole group once, at its first member
            // Members are collected from all items, so a group's members appear together under its
            // row even when they are scattered through the document.
            val members = state.document.items.filter { it.groupID == g }
            val isOpen = g in open
            // Remembered per group ID so the row gets a stable callback. It reads and replaces
            // open, so a second click collapses the group.
            val toggle = remember(g) { { open = if (g in open) open - g else open + g } }
            GroupRow(state, members, isOpen, toggle)
            if (g in open) {
                for (m in members) {
                    // indent the members of an open group
                    Box(Modifier.padding(start = 18.dp), contentAlignment = Alignment.TopStart) {
                        ObjectRow(state, m)
                    }
                }
            }
        }
    }
}

/**
 * Wraps one group's row in a right-click menu. selected is true only when every member is
 * selected; other selected objects outside the group do not change that. box is the union of the
 * member bounds, folded from Rect.NULL, and groupRowContent shows it as the group's size.
 * renamingState is remembered per group ID and shared with groupRowContent, so the menu's Rename…
 * switches the row into its inline field.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun GroupRow(state: AppState, members: List<JobItem>, isOpen: Boolean, toggle: () -> Unit) {
    // ObjectList builds members by filtering on this group ID, so every member carries it and the
    // first member stands for the group.
    val g = members.first().groupID!!
    val renamingState = remember(g) { mutableStateOf(false) }
    val ids = members.map { it.id }.toSet()
    val box = members.map { it.bounds }.fold(Rect.NULL) { a, r -> a.union(r) }
    val selected = ids.isNotEmpty() && state.selectedIDs.containsAll(ids)
    // The menu lambda is rebuilt only when its inputs change. Each action first replaces the
    // selection with the group's IDs, with the first member as primary, because ungroupSelection
    // and deleteSelection act on whatever is selected.
    val menu = remember(state, ids, members, renamingState) {
        {
            listOf(
                ContextMenuItem("Select group") {
                    state.setSelection(ids, members.first().id)
                },
                ContextMenuItem("Rename…") { renamingState.value = true },
                ContextMenuItem("Ungroup") {
                    state.setSelection(ids, members.first().id)
                    state.ungroupSelection()
                },
                ContextMenuItem("Delete group") {
                    state.setSelection(ids, members.first().id)
                    state.deleteSelection()
                },
            )
        }
    }
    ContextMenuArea(menu) {
        groupRowContent(state, ids, g, members, box, selected, isOpen, toggle, renamingState)
    }
}

/**
 * A button that shows the chosen material and opens a dropdown. open is handed to
 * materialPickerMenu, so each entry can close the menu after choosing.
 */
@Composable
private fun MaterialPicker(state: AppState) {
    val open = remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            contentPadding = compactPadding,
            onClick = { open.value = true },
        ) {
            materialPickerLabel(state)
        }
        DropdownMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
        ) {
            materialPickerMenu(state, open)
        }
    }
}

/**
 * Card for one layer: an enable checkbox, a colour dot, the name with inline rename, and the mode
 * label. Below come power, speed and passes, line density for non-line layers, presets and
 * advanced options. A Guide line layer shows only a caption instead of burn settings. Every edit
 * goes through state.patchLayer with a copy of the layer, so the card holds only UI flags. Sidebar
 * keys each card on layer.id, so those flags follow their layer.
 */
@Composable
private fun LayerCard(state: AppState, layer: Layer) {
    var advanced by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // Shown when the layer's name is empty, and stored when a rename is saved blank. Each
    // LayerMode has its own default: an IMAGE layer named "" shows "Photo".
    val defaultName = when (layer.mode) {
        LayerMode.FILL -> "Engrave"; LayerMode.LINE -> "Cut / score"; LayerMode.IMAGE -> "Photo"
    }
    // Trims the draft before storing: "  Oak  " is saved as "Oak", and a draft of only spaces
    // saves defaultName. The field closes in both cases.
    fun save(draft: String) {
        state.renameLayer(layer.id, draft.trim().ifEmpty { defaultName }); renaming = false
    }
    Column(
        Modifier.fillMaxWidth().background(BB.panelRaised, RoundedCornerShape(8.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(layer.enabled, { state.setLayerEnabled(layer.id, it) }, Modifier.size(24.dp))
            Box(Modifier.size(10.dp).clip(CircleShape).background(layerColor(layer, state.document)))
            Spacer(Modifier.width(6.dp))
            if (renaming) {
                // Remembered inside the renaming branch, so it is dropped when the field closes,
                // and each new rename starts again from the layer's current name.
                var draft by remember { mutableStateOf(layer.name) }
                OutlinedTextField(
                    value = draft, onValueChange = { draft = it },
                    singleLine = true,
                    modifier = Modifier.weight(1f).onPreviewKeyEvent { e ->
                        if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                        // Only key-down events act, so the matching key-up is not handled a second
                        // time. Enter or the keypad Enter saves, Escape closes without saving, and
                        // other keys go on to the field.
                        when (e.key) {
                            Key.Enter, Key.NumPadEnter -> { save(draft); true }
                            Key.Escape -> { renaming = false; true }
                            else -> false
                        }
                    },
                    trailingIcon = {
                        Row {
                            // ✓ saves and ✕ cancels, the same as Enter and Escape.
                            TextButton(onClick = { save(draft) }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("✓", fontSize = 12.sp) }
                            TextButton(onClick = { renaming = false }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("✕", fontSize = 12.sp) }
                        }
                    },
                )
            } else {
                // A double-click starts renaming. The empty trailing lambda is the plain-click
                // handler, which combinedClickable requires.
                Text(
                    layer.name.ifEmpty { defaultName }, Modifier.weight(1f).combinedClickable(onDoubleClick = { renaming = true }) {},
                    fontWeight = FontWeight.Medium,
                )
                TextButton(onClick = { renaming = true }, contentPadding = compactPadding) { Text("✎") }
            }
            Text(layer.mode.label, fontSize = 11.sp, color = BB.secondary)
        }
        // In this card a layer counts as the guide only when its mode is LINE and its name is
        // exactly GUIDE_LAYER. Under any other name it shows burn settings like an ordinary line
        // layer.
        val guide = layer.mode == LayerMode.LINE && layer.name == GUIDE_LAYER
        if (guide) {
            Caption("Shows on the bed to line things up. Never burns.")
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Power and speed store the typed Double as it is.
                NumberField("Power %", layer.powerPercent, 70) { v -> state.patchLayer(layer.id) { it.copy(powerPercent = v) } }
                NumberField("Speed mm/min", layer.speed, 96) { v -> state.patchLayer(layer.id) { it.copy(speed = v) } }
                // Passes is shown as a Double and stored with toInt, which drops the fraction: 2.7
                // becomes 2 and 0.4 becomes 0.
                NumberField("Passes", layer.passes.toDouble(), 56) { v -> state.patchLayer(layer.id) { it.copy(passes = v.toInt()) } }
            }
            if (layer.mode != LayerMode.LINE) {
                // Line density, shown as lines per inch.
                val preset = Layer.Detail.entries.firstOrNull { kotlin.math.abs(it.interval - layer.lineInterval) < 0.0005 }
                // Lines per inch from the interval in mm: 0.1 mm gives round(25.4 / 0.1) = 254.
                // For this display the interval is floored at 0.01 mm, which caps the figure at
                // 2540 and avoids dividing by zero.
                val lpi = Math.round(25.4 / maxOf(layer.lineInterval, 0.01)).toInt()
                // Controls the custom-density dropdown. The preset buttons write their interval
                // directly and do not use it.
                var custom by remember { mutableStateOf(false) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SingleChoiceSegmentedButtonRow(Modifier.weight(1f)) {
                        Layer.Detail.entries.forEachIndexed { i, d ->
                            SegmentedButton(
                                selected = preset == d,
                                onClick = { state.patchLayer(layer.id) { it.copy(lineInterval = d.interval) } },
                                shape = SegmentedButtonDefaults.itemShape(i, Layer.Detail.entries.size),
                            ) { Text(d.label) }
                        }
                    }
                    Box {
                        TextButton(onClick = { custom = true }, contentPadding = compactPadding) {
                            // The ▾ marks that the current density is custom.
                            Text(if (preset == null) "Custom ▾" else "Custom")
                        }
                        DropdownMenu(expanded = custom, onDismissRequest = { custom = false }) {
                            // Zero or negative entries are ignored. 254 lines per inch stores 25.4
                            // / 254 = 0.1 mm. Only the interval changes here, as with the preset
                            // buttons.
                            NumberField("Lines per inch", lpi.toDouble(), 96) { v ->
                                if (v > 0) state.patchLayer(layer.id) { it.copy(lineInterval = 25.4 / v) }
                            }
                        }
                    }
                }
                if (preset == null) {
                    Text("Custom: $lpi lines per inch", fontSize = 11.sp, color = BB.secondary)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only presets with this layer's mode are offered, and the button is hidden when
                // there are none. Picking one calls applyPreset for this layer and closes the
                // menu.
                val presets = state.getAllPresets().filter { it.mode == layer.mode }
                if (presets.isNotEmpty()) {
                    var open by remember { mutableStateOf(false) }
                    Box {
                        TextButton(onClick = { open = true }, contentPadding = compactPadding) { Text("Load preset ▾") }
                        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                            presets.forEach { p ->
                                DropdownMenuItem(text = { Text(p.material) }, onClick = {
                                    state.applyPreset(layer.id, p); open = false
                                })
                            }
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { advanced = !advanced }, contentPadding = compactPadding) {
                    Text(if (advanced) "Hide advanced" else "Advanced ▾")
                }
            }
            if (advanced) {
                // The selected segment compares the stored angle exactly with 0, 90 and 45, so any
                // other stored angle shows no segment selected.
                if (layer.mode == LayerMode.FILL) {
                    Caption("Scan angle")
                    SingleChoiceSegmentedButtonRow {
                        listOf(0.0 to "Horizontal", 90.0 to "Vertical", 45.0 to "Diagonal").forEachIndexed { i, (a, name) ->
                            SegmentedButton(selected = layer.scanAngle == a,
                                onClick = { state.patchLayer(layer.id) { it.copy(scanAngle = a) } },
                                shape = SegmentedButtonDefaults.itemShape(i, 3)) { Text(name) }
                        }
                    }
                    Toggle("Cross-hatch (second pass at 90°)", layer.crossHatch) { v -> state.patchLayer(layer.id) { it.copy(crossHatch = v) } }
                }
                // The slider is shown only for an image layer using THRESHOLD dither. It ranges
                // over 10 to 245, and its value is truncated to an Int: 127.9 is stored as 127.
                if (layer.mode == LayerMode.IMAGE && layer.dither == DitherMethod.THRESHOLD) {
                    Caption("Threshold: ${layer.threshold}")
                    Slider(layer.threshold.toFloat(), { v -> state.patchLayer(layer.id) { it.copy(threshold = v.toInt()) } }, valueRange = 10f..245f)
                }
                // Offered for fill and image layers, not for line layers.
                if (layer.mode != LayerMode.LINE) Toggle("Burn both directions (faster)", layer.bidirectional) { v -> state.patchLayer(layer.id) { it.copy(bidirectional = v) } }
                Toggle("Air assist", layer.airAssist) { v -> state.patchLayer(layer.id) { it.copy(airAssist = v) } }
                Toggle("Constant power (M3): best for cutting", layer.constantPower) { v -> state.patchLayer(layer.id) { it.copy(constantPower = v) } }
                Toggle("Pause after this layer", layer.pauseAfter) { v -> state.patchLayer(layer.id) { it.copy(pauseAfter = v) } }
                // Removes a redundant layer, but never the only one.
                if (state.document.layers.size > 1)
                    TextButton(onClick = { state.deleteLayer(layer.id) }) { Text("Delete layer", color = BB.stop) }
            }
        }
    }
}

/**
 * A full-width row in which the label and the switch both flip the value. A click on the row calls
 * onChange(!value), while the switch passes its own new state. The row keeps no state, so value
 * must come back from the caller for the switch to move.
 */
@Composable
fun Toggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onChange(!value) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Switch(checked = value, onCheckedChange = onChange, modifier = Modifier.height(24.dp))
    }
}

/** Open-eye "visible" / closed-eye "hidden" toggle. Lets the user choose what
 *  actually burns. */
@Composable
private fun Eye(hidden: Boolean, toggle: () -> Unit) {
    // The icon is its own click target, clipped to a circle. The 4dp spacer after it belongs to
    // Eye, so every row using Eye gets the same gap.
    Icon(
        if (hidden) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (hidden) "Hidden: not shown and not burned. Click to show."
                             else "Hide (it won't burn while hidden)",
        modifier = Modifier.size(22.dp).clip(CircleShape).clickable(onClick = toggle).padding(3.dp),
        tint = if (hidden) BB.secondary else BB.text,
    )
    Spacer(Modifier.width(4.dp))
}

// ---------- Inspector ----------

@Composable
fun Inspector(state: AppState, modifier: Modifier = Modifier) {
    // Shows the multi-selection panel when state.isMultiSelection holds. Otherwise it shows a hint
    // and whole-design tools when no item is selected, and the full editor when one item is. The
    // padding comes after verticalScroll, so it scrolls with the content.
    Column(
        modifier = modifier
            .background(BB.panel)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // return@Column ends this Column's content early, so nothing below is drawn for a
        // multi-selection.
        if (state.isMultiSelection) {
            MultiSelectionInspector(state)
            return@Column
        }
        val item = state.selectedItem
        if (item == null) {
            Text("Select an object to edit it.", color = BB.secondary)
            // No selection but a non-empty design: offer the whole-design tools.
            if (state.document.items.isNotEmpty()) {
                SectionLabel("Whole design")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A negative angle turns right, here and in the Arrange row's Turn right
                    // button. 90.0 turns left.
                    OutlinedButton(
                        onClick = { state.rotateDesign(-90.0) },
                        contentPadding = compactPadding,
                    ) {
                        Icon(Icons.Filled.Rotate90DegreesCw, contentDescription = null)
                        Text(" Turn everything right", maxLines = 1)
                    }
                    OutlinedButton(
                        onClick = { state.rotateDesign(90.0) },
                        contentPadding = compactPadding,
                    ) {
                        Icon(Icons.Filled.Rotate90DegreesCcw, contentDescription = null)
                        Text(" left", maxLines = 1)
                    }
                }
                Caption("Turns everything together, keeping the layout. Then Center design here and Frame.")
                // Packing is offered only when the design has two or more objects.
                if (state.document.items.size > 1) {
                    PackButton(state)
                }
            }
            return@Column
        }

        SectionLabel("Object")
        // Keyed on item.id so that picking another object reloads the field. While the same object
        // stays selected, the field keeps what the user typed and sends each edit on as the item's
        // new name.
        var name by remember(item.id) { mutableStateOf(item.name) }
        OutlinedTextField(
            value = name,
            onValueChange = {
                name = it
                state.updateItem(item.copy(name = it))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true,
        )
        // Text-only controls. The typed text is remembered per item ID, like the name above, and
        // each keystroke re-sends it with the current font. A font pick re-sends the current text
        // with the new font.
        val text = item.content as? ItemContent.Text
        if (text != null) {
            var t by remember(item.id) { mutableStateOf(text.text) }
            OutlinedTextField(value = t, onValueChange = { t = it; state.setSelectedText(it, text.fontName) }, modifier = Modifier.fillMaxWidth(), label = { Text("Text") })
            FontPicker(text.fontName) { state.setSelectedText(text.text, it) }
            TextStyleRow(state, item, text)
            val tp = item.textStyle.onPath
            // Text on a shape gets its position controls instead of the curve row. Otherwise the
            // curve slider is always shown, and line alignment appears only when the text contains
            // a line break.
            if (tp != null) {
                OnShapeRows(state, tp)
            } else {
                if (text.text.contains('\n')) LinesRow(state, item, text)
                CurveRow(state, item, text)
            }
            // Offered for every text item, whether or not it sits on a shape.
            OutlinedButton(onClick = { state.weldSelectedText() }, contentPadding = compactPadding) {
                Icon(Icons.Filled.Settings, contentDescription = null)
                Text(" Join letters into one shape")
            }
            Caption("For cutting out words: overlapping letters become one shape.")
        }

        // Point editing is offered for pen items, and for items with at least one shape point
        // unless they are text set on a path.
        if (item.pen != null || (state.shapePointCount(item) > 0 && item.textStyle.onPath == null)) {
            // True only while this very item is in point editing, so selecting another item shows
            // Edit points again.
            val editing = state.editingPointsID == item.id
            if (state.canEditPoints(item)) {
                OutlinedButton(
                    onClick = { if (editing) state.stopEditingPoints() else state.startEditingPoints() },
                    contentPadding = compactPadding,
                ) {
                    Icon(
                        if (editing) Icons.Filled.Check else Icons.Filled.Polyline,
                        contentDescription = null,
                    )
                    Text(if (editing) " Done editing" else " Edit points", maxLines = 1)
                }
            }
            // The caption follows the same checks as the button. Too many points replaces the
            // button with a hint to simplify that includes the count, e.g. "This shape has 5000
            // points".
            Caption(
                when {
                    !state.canEditPoints(item) -> "This shape has ${state.shapePointCount(item)} points, too many to edit one by one. Simplify it first (Shape menu)."
                    editing -> "Click a point or line to pick it, and drag to reshape. Drag empty space to pick several. Esc when done."
                    else -> "Double-click it (or Edit points) to reshape it point by point."
                },
            )
        }

        // Burn-as: per-object choice of how this artwork is burned.
        // Images don't offer it.
        if (item.content !is ItemContent.Image) {
            // When burnAs returns null, no picker is drawn.
            state.burnAs(item)?.let { current ->
                BurnAsPicker(current) { state.setBurnAs(it) }
            }
        }

        // A pick moves this item alone, by copying it with the new layerID.
        LayerPicker(state, item)

        SectionLabel("Arrange")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Turn right passes -90, matching the whole-design button. Both flip buttons use the
            // same icon and differ only in the horizontal flag.
            IconButton(onClick = { state.rotateSelection(-90.0) }) {
                Icon(Icons.Filled.Rotate90DegreesCw, contentDescription = "Turn right")
            }
            IconButton(onClick = { state.flipSelection(horizontal = true) }) {
                Icon(Icons.Filled.Flip, contentDescription = "Flip side to side")
            }
            IconButton(onClick = { state.flipSelection(horizontal = false) }) {
                Icon(Icons.Filled.Flip, contentDescription = "Flip up and down")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { state.centerSelectionOnBed() }, contentPadding = compactPadding) {
                Icon(Icons.Filled.CenterFocusStrong, contentDescription = null)
                Text(" Center bed", maxLines = 1)
            }
            // Enabled only while connected and while a machine status is present.
            OutlinedButton(
                onClick = { state.centerSelectionOnLaser() },
                enabled = state.isConnected && state.status != null,
                contentPadding = compactPadding,
            ) {
                Icon(Icons.Filled.CenterFocusStrong, contentDescription = null)
                Text(" Center laser", maxLines = 1)
            }
        }
        // Shown only for a grouped item. It acts on the selection as it stands, unlike the object
        // list's menu, which first selects the whole group.
        if (item.groupID != null) {
            TextButton(onClick = { state.ungroupSelection() }, contentPadding = compactPadding) {
                Icon(Icons.Filled.Link, contentDescription = null)
                Text(" Ungroup")
            }
        }

        // The typed angle is reached by turning the item through the difference from its angle as it
        // is now, so the same value applied twice turns it once.
        NumberField("Angle °", item.rotation) { v -> state.selectedItem?.let { state.rotateSelection(v - it.rotation) } }
        // SizeSection works on the selection's bounds, so with one item selected it sizes that
        // item.
        SizeSection(state)
        SectionLabel("Position (mm from front-left)")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each field moves the selection along one axis by the difference from the item as it is
            // now, kept on the bed, so the same value applied twice moves it once.
            NumberField("X", item.x) { v -> state.selectedItem?.let { state.moveSelection(v - it.x, 0.0) } }
            NumberField("Y", item.y) { v -> state.selectedItem?.let { state.moveSelection(0.0, v - it.y) } }
        }

        CopiesSection(state)
        CutOutlineSection(state)

        (item.content as? ItemContent.Image)?.let { photo ->
            PhotoSection(state, item, photo)
        }

        // Deletes the whole selection.
        HorizontalDivider(color = BB.line)
        OutlinedButton(onClick = { state.deleteSelection() }) {
            Icon(Icons.Filled.Delete, contentDescription = null)
            Text(" Delete object")
        }
    }
}

// Row of text style toggles (bold, italic, underline, strikethrough, outline) for one text item.
@Composable
private fun TextStyleRow(state: AppState, item: JobItem, t: ItemContent.Text) {
    // Bold and italic are properties of the font itself and are read from FontCatalog. Underline,
    // strikethrough and outline are settings of the item.
    val bold = FontCatalog.isBold(t.fontName)
    val italic = FontCatalog.isItalic(t.fontName)
    // Precompute each toggled variant (null when unavailable).
    val boldFont = remember(t.fontName) { FontCatalog.styled(t.fontName, !bold, italic) }
    val italicFont = remember(t.fontName) { FontCatalog.styled(t.fontName, bold, !italic) }
    val ts = item.textStyle
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        StyleChip(
            "B", on = bold, enabled = boldFont != null,
            label = AnnotatedString("B", SpanStyle(fontWeight = FontWeight.Bold)),
        ) { boldFont?.let { state.setSelectedText(t.text, it) } }
        StyleChip(
            "I", on = italic, enabled = italicFont != null,
            label = AnnotatedString("I", SpanStyle(fontStyle = FontStyle.Italic)),
        ) { italicFont?.let { state.setSelectedText(t.text, it) } }
        // U and S each toggle one flag in a copy of the text style and re-send the text and font
        // unchanged.
        StyleChip(
            "U", on = ts.underline, enabled = true,
            label = AnnotatedString("U", SpanStyle(textDecoration = TextDecoration.Underline)),
        ) { state.setSelectedText(t.text, t.fontName, ts.copy(underline = !ts.underline)) }
        StyleChip(
            "S", on = ts.strikethrough, enabled = true,
            label = AnnotatedString("S", SpanStyle(textDecoration = TextDecoration.LineThrough)),
        ) { state.setSelectedText(t.text, t.fontName, ts.copy(strikethrough = !ts.strikethrough)) }
        // A chip view of the burn-as choice. Pressing it while on sets FILL; pressing it from FILL
        // or any other choice sets OUTLINE.
        val outline = state.burnAs(item) == AppState.BurnAs.OUTLINE
        StyleChip("Outline", on = outline, enabled = true, label = AnnotatedString("Outline")) {
            state.setBurnAs(if (outline) AppState.BurnAs.FILL else AppState.BurnAs.OUTLINE)
        }
    }
}

/** Settings for text placed along a shape's path: position, side and removal. */
@Composable
private fun OnShapeRows(state: AppState, tp: TextPath) {
    // A generic labelled segmented row. Each option is a name with a value, and a segment is
    // selected when its value equals current, so a value outside the list selects none.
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

    // Align is a fraction along the path: 0 start, 0.5 centre, 1 end. A stored 0.25 selects no
    // segment, because the comparison is exact.
    choice(
        "Along",
        listOf("Start" to 0.0, "Centre" to 0.5, "End" to 1.0),
        tp.align,
    ) {
        // The change is applied only when the selected item is text on a shape; other content is
        // left unchanged.
        state.setTextOnShape(align = it)
    }
    // Side is 1, 0 or -1. The words for 1 and -1 depend on whether the path is closed: "Outside"
    // and "Inside" for a closed path, "Above" and "Below" for an open line.
    choice(
        "Side",
        listOf(
            (if (tp.path.closed) "Outside" else "Above") to 1,
            "On line" to 0,
            (if (tp.path.closed) "Inside" else "Below") to -1,
        ),
        tp.side,
    ) {
        state.setTextOnShape(side = it)
    }
    // Calls takeTextOffShape for the selected text.
    OutlinedButton(onClick = { state.takeTextOffShape() },
        contentPadding = compactPadding) {
        Text("Off line", fontSize = 12.sp)
    }
}

@Composable
private fun CurveRow(state: AppState, item: JobItem, text: ItemContent.Text) {
    // Curve is in degrees and the slider spans -360 to 360. curveLabel names positive values Arch
    // and negative values Smile.
    val curve = item.textStyle.curve
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Curve", fontSize = 13.sp, modifier = Modifier.width(60.dp))
        Text(curveLabel(curve), fontSize = 12.sp, color = BB.secondary, modifier = Modifier.weight(1f))
        if (curve != 0.0) {
            // Resets the curve back to a straight line
            val reset = remember(state, text, item) { { state.setSelectedText(text.text, text.fontName, item.textStyle.copy(curve = 0.0)) } }
            TextButton(onClick = reset, contentPadding = compactPadding) { Text("Straight", fontSize = 11.sp) }
        }
    }
    // Rebuilt whenever curve changes, so it always copies the current text style. Slider positions
    // are rounded to a tenth of a degree: 123.46 is stored as 123.5.
    val apply = remember(curve, state, text, item) { { v: Float ->
        state.setSelectedText(text.text, text.fontName, item.textStyle.copy(curve = v.toDouble().roundToTenth()))
    } }
    Slider(value = curve.toFloat(), onValueChange = apply, valueRange = -360f..360f)
}

/**
 * Worked values: 0 gives "Straight"; 360 and 400 give "Full circle"; -360 gives "Smile, full
 * circle". 45.7 gives "Arch 45°" and -12.3 gives "Smile 12°", because toInt drops the fraction.
 */
fun curveLabel(degrees: Double): String = when {
    degrees == 0.0 -> "Straight"
    abs(degrees) >= 360 -> if (degrees > 0) "Full circle" else "Smile, full circle"
    else -> "${if (degrees > 0) "Arch" else "Smile"} ${abs(degrees).toInt()}°"
}

@Composable
private fun FontPicker(fontName: String, onPick: (String) -> Unit) {
    // The state object itself is kept so that fontPickerMenuItems can close the menu. open is a
    // delegate over the same state for use here.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    // The button shows the family of the current font, drawn in that family. Picks report a
    // PostScript name, so fontName and the label are different names for the font.
    val family = remember(fontName) { FontCatalog.family(fontName) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Font", modifier = Modifier.width(60.dp), fontSize = 13.sp)
        Box {
            OutlinedButton(onClick = { open = true }, contentPadding = compactPadding) {
                Text(family, fontFamily = systemFont(family))
            }
            // Height is capped at 440dp, so a long font list scrolls inside the menu.
            DropdownMenu(
                expanded = open, onDismissRequest = { open = false },
                modifier = Modifier.heightIn(max = 440.dp),
            ) {
                fontPickerMenuItems(onPick, openState)
            }
        }
    }
}

/**
 * Builds a FontFamily once per system font name and caches it in systemFonts. If building throws,
 * FontFamily.Default is cached instead, so a failing name is not retried and is drawn in the
 * default face.
 */
@OptIn(ExperimentalTextApi::class)
private fun systemFont(family: String): FontFamily =
    systemFonts.getOrPut(family) {
        runCatching { FontFamily(SystemFont(family)) }.getOrDefault(FontFamily.Default)
    }

// A labelled row whose button opens a dropdown menu for picking the layer.
@Composable
private fun LayerPicker(state: AppState, item: JobItem) {
    // Same pattern as FontPicker: the state goes to layerPickerItems so a pick can close the menu,
    // and the button label comes from layerPickerLabel.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Layer", Modifier.width(60.dp), fontSize = 13.sp)
        Box {
            OutlinedButton(onClick = { open = true }, contentPadding = compactPadding) {
                layerPickerLabel(state, item)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                layerPickerItems(state, item, openState)
            }
        }
    }
}

@Composable
private fun CopiesSection(state: AppState) {
    // Start from the grid values saved in the prefs.
    var cols by remember { mutableStateOf(state.prefs.getDouble("gridColumns", 3.0)) }
    var rows by remember { mutableStateOf(state.prefs.getDouble("gridRows", 2.0)) }
    var gap by remember { mutableStateOf(state.prefs.getDouble("gridSpacing", 5.0)) }
    // Chooses the pack button's mode and caption. A single pack unit means packing copies of it by
    // shape; several mean packing all the pieces.
    val onePiece = state.packUnits().size == 1

    SectionLabel("Copies")
    OutlinedButton(onClick = { state.duplicateSelection() }, contentPadding = compactPadding) {
        Text("Duplicate")
    }
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each field updates its local value and stores it in prefs at once, so the grid settings
        // carry over to the next time the section is shown.
        NumberField("Columns", cols, width = 76) {
            cols = it
            state.prefs.putDouble("gridColumns", it)
        }
        NumberField("Rows", rows, width = 70) {
            rows = it
            state.prefs.putDouble("gridRows", it)
        }
        NumberField("Gap mm", gap, width = 70, decimals = 1) {
            gap = it
            state.prefs.putDouble("gridSpacing", it)
        }
    }
    // Lay out a columns x rows grid, or fill the bed with copies, both using the gap.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rounded the way the fields show them, so 3.7 columns makes a 4-column grid and any value
        // below 0.5 becomes 0.
        OutlinedButton(onClick = {
            state.makeGrid(Math.round(cols).toInt(), Math.round(rows).toInt(), gap)
        }, contentPadding = compactPadding) {
            Text("Grid")
        }
        // Fill bed uses only the gap. Columns and rows play no part.
        OutlinedButton(onClick = { state.fillBed(gap) }, contentPadding = compactPadding) {
            Text("Fill bed")
        }
    }
    // A single piece packs its copies by shape; otherwise all pieces are packed.
    PackButton(state, if (onePiece) "Pack copies by shape…" else "Pack the pieces…", onePiece)
    Caption(if (onePiece) "Pack copies by shape tucks copies into each other, so more fit on your board."
        else "Pack the pieces fits them close together by their real shapes, so less of your board is wasted.")
}

@Composable
private fun CutOutlineSection(state: AppState) {
    // Distance and the holes switch are only remembered here, not stored in prefs like the grid
    // fields, so they reset when the section leaves composition.
    var distance by remember { mutableStateOf(2.0) }
    var holes by remember { mutableStateOf(false) }
    SectionLabel("Cut outline")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The typed value, including 0 or a negative number, is passed to addCutOutline when the
        // button is pressed.
        NumberField("Distance mm", distance, onChange = { distance = it }, width = 96, decimals = 1)
        OutlinedButton({ state.addCutOutline(distance, holes) }, contentPadding = compactPadding) { Text("Outline") }
    }
    Toggle("Also cut the see-through holes inside", holes) { holes = it }
    Caption("Sticker/keychain style: a cut line that follows the shape.")
    // The box around takes this same distance as its margin, so one field sets both.
    BoxAroundRow(state, distance)
}

/** Box-around button using the given margin, with a small corner-radius field. */
@Composable
private fun BoxAroundRow(state: AppState, margin: Double) {
    // Corner radius is stored under boxCornerRadius, 3 mm by default. The margin comes from the
    // caller: CutOutlineSection's distance, or a fixed 2.0 in the multi-selection panel.
    var radius by remember { mutableStateOf(state.prefs.getDouble("boxCornerRadius", 3.0)) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedButton(onClick = { state.addBoxAround(margin, radius) }, contentPadding = compactPadding) {
            val txt = buildAnnotatedString {
                withStyle(SpanStyle(color = BB.accent)) { append("BOX ") }
                append("AROUND")
            }
            Text(txt, color = BB.secondary, fontSize = 11.sp)
        }
        NumberField("Corners mm", radius, width = 90, decimals = 1) {
            radius = it
            state.prefs.putDouble("boxCornerRadius", it)
        }
    }
}

// Photo controls for one image item: background removal, laser readiness, burn preview,
// adjustment sliders, crop and unmask, inversion, and the layer's engrave style menu.
@Composable
private fun PhotoSection(state: AppState, item: JobItem, c: ItemContent.Image) {
    // The item's layer may be missing, and then the Style menu below is left out.
    val layer = state.document.layer(item.layerID)
    SectionLabel("Photo")
    Toggle("Remove background", state.backgroundRemoved(item.id)) { state.setBackgroundRemoved(it) }
    // Shown only while removingBackground is non-null.
    state.removingBackground?.let { Caption(it) }
    Toggle("Make it laser-ready", state.isLaserReady(item.id)) { state.setLaserReady(it) }
    // While enhancingPhoto is non-null, its text replaces the default hint.
    Caption(state.enhancingPhoto ?: "One tap: clearer contrast, lifted shadows, less grain. Switch off to compare.")
    OutlinedButton({ state.traceSelection(false) }) {
        Text("Trace outline")
    }
    // Burn preview is one flag on state, not a setting of this item.
    Toggle("Show burn preview", state.showBurnPreview) { photoBurnPreview(state, it) }
    Caption("Brightness")
    Slider(c.adjustments.brightness.toFloat(), {
        // Each slider rebuilds the image content from c, changing one adjustment and carrying over
        // the image data so it is not lost on every drag step.
        photoBrightness(state, item, c, it)
    }, valueRange = -1f..1f)
    Caption("Contrast")
    Slider(c.adjustments.contrast.toFloat(), {
        photoContrast(state, item, c, it)
    }, valueRange = -1f..1f)
    Caption("Gamma")
    // Gamma calls photoAdjust directly. The other sliders go through small named helpers that make
    // the same one-field copy.
    Slider(c.adjustments.gamma.toFloat(), { v ->
        photoAdjust(state, item, c) { it.copy(gamma = v.toDouble()) }
    }, valueRange = 0.2f..3f)
    Caption("Sharpen")
    Slider(c.adjustments.sharpen.toFloat(), {
        photoSharpen(state, item, c, it)
    }, valueRange = 0f..2f)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Crop… only records this item's ID in croppingPhotoID.
        OutlinedButton({ state.croppingPhotoID = item.id }, contentPadding = compactPadding) { Text("Crop…") }
        if (item.clip != null) {
            OutlinedButton({ state.removeMask() }, contentPadding = compactPadding) { Text("Unmask") }
        }
    }
    Toggle("Invert (burn the light parts instead)", c.adjustments.invert) {
        photoInvert(state, item, c, it)
    }
    // The style menu edits the layer, so every image on that layer shares the chosen dither.
    if (layer != null) {
        val styleOpen = remember { mutableStateOf(false) }
        var styleSection by styleOpen
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Style", modifier = Modifier.width(60.dp), fontSize = 13.sp)
            Box {
                OutlinedButton({ styleSection = true }, contentPadding = compactPadding) {
                    photoDitherLabel(layer)
                }
                DropdownMenu(expanded = styleSection, onDismissRequest = { styleSection = false }) {
                    photoDitherItems(state, layer, styleOpen)
                }
            }
        }
    }

}

@Composable
private fun SizeSection(state: AppState) {
    // Nothing is drawn without selection bounds. The unit and keep choices are read from prefs,
    // defaulting to inches and keep on, and are written back on every change.
    val box = state.selectionBounds ?: return
    var inches by remember { mutableStateOf(state.prefs.getBoolean("sizeInches", true)) }
    val keepState = remember { mutableStateOf(state.prefs.getBoolean("sizeKeepProportions", true)) }
    var keep by keepState
    val unit = if (inches) 25.4 else 1.0 // mm per display unit

    SectionLabel("Size")
    SingleChoiceSegmentedButtonRow {
        listOf("mm" to false, "in" to true).forEachIndexed { i, (lab, isIn) ->
            SegmentedButton(
                selected = inches == isIn, onClick = { inches = isIn; state.prefs.putBoolean("sizeInches", isIn) },
                shape = SegmentedButtonDefaults.itemShape(i, 2),
            ) { Text(lab) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
        // key(inches) rebuilds the fields when the unit flips, dropping their remembered text so
        // they reformat in the new unit. Example: a box 100 mm wide shows 100.000 in mm and 3.937
        // in inches, since 100 / 25.4 = 3.937 to three decimals.
        key(inches) {
            // With keep on, both sides scale by the same factor: 100×50 mm typed to 150 mm wide
            // gives height 75 mm. With keep off, the other side stays.
            NumberField("Width (" + (if (inches) "in" else "mm") + ")", box.width / unit, 80, 3) { newW ->
                resizeByWidth(state, unit, keepState, newW)
            }
            NumberField("Height (" + (if (inches) "in" else "mm") + ")", box.height / unit, 80, 3) { newH ->
                resizeByHeight(state, unit, keepState, newH)
            }
        }
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("Keep proportions", Modifier.weight(1f), fontSize = 13.sp)
        Switch(checked = keep, onCheckedChange = { keep = it; state.prefs.putBoolean("sizeKeepProportions", it) })
    }
    // Rounded corners: only for a single selected item that has a corner radius.
    val r = state.selectedItem?.cornerRadius
    if (state.selectedItems.size == 1 && r != null) {
        key(inches) {
            // Typed in the display unit and converted back to mm. Negatives become 0, so -1 stores
            // a radius of 0.
            NumberField("Round corners (" + (if (inches) "in" else "mm") + ")", r / unit, 120, 3) { v ->
                state.setCornerRadius((v * unit).coerceAtLeast(0.0))
            }
        }
    }
}

// ---------- Right-hand inspector --------------------------------------------

@Composable
private fun MultiSelectionInspector(state: AppState) {
    // Serves both a whole group and any other multi-selection. oneGroup switches the labels,
    // captions and delete wording between the two.
    val items = state.selectedItems
    val group = state.selectedGroup
    val oneGroup = group != null
    SectionLabel(if (oneGroup) "Group" else "${items.size} objects selected")

    if (group != null) {
        // Keyed on the group, so selecting another group reloads the field. The field keeps the
        // raw text, spaces included, while each keystroke stores the trimmed name. An unnamed
        // group starts empty and shows a placeholder such as "Group of 4".
        val nameState = remember(group) { mutableStateOf(state.document.groupName(group) ?: "") }
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { value ->
                nameState.value = value
                state.renameGroup(group, value.trim())
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Group name") },
            placeholder = { Text("Group of ${items.size}") },
            singleLine = true,
        )
    }
    Caption(
        if (oneGroup)
            "${items.size} objects that select and move as one. Drag any of them to move the group."
        else
            "Drag any of them to move them together. Shift-click to add or remove one."
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(onClick = { state.groupSelection() }, enabled = state.canGroup,
            contentPadding = compactPadding) { Text("Group") }
        OutlinedButton(onClick = { state.ungroupSelection() }, enabled = state.canUngroup,
            contentPadding = compactPadding) { Text("Ungroup") }
        OutlinedButton(onClick = state::centerSelectionGroupOnBed,
            contentPadding = compactPadding) { Text("Center on bed") }
    }
    CopiesSection(state)
    SizeSection(state)
    // Shown only while canPutTextOnShape holds for the current selection.
    if (state.canPutTextOnShape) {
        OutlinedButton(onClick = { state.putTextOnShape() },
            contentPadding = compactPadding) { Text("Put text on shape") }
        Caption("The text follows the shape's outline. A line you drew becomes a Guide: it stays on the bed but doesn't burn.")
    }
    SectionLabel("Line up")
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        IconButton({ state.align(Align.LEFT) }) { Icon(Icons.Default.AlignHorizontalLeft, "Align left") }
        IconButton({ state.align(Align.CENTER_X) }) { Icon(Icons.Default.AlignHorizontalCenter, "Center horizontally") }
        IconButton({ state.align(Align.RIGHT) }) { Icon(Icons.Default.AlignHorizontalRight, "Align right") }
        IconButton({ state.align(Align.TOP) }) { Icon(Icons.Default.AlignVerticalTop, "Align top") }
        IconButton({ state.align(Align.CENTER_Y) }) { Icon(Icons.Default.AlignVerticalCenter, "Center vertically") }
        IconButton({ state.align(Align.BOTTOM) }) { Icon(Icons.Default.AlignVerticalBottom, "Align bottom") }
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Both spacing buttons share canDistribute; the caption below says spacing needs three or
        // more objects.
        IconButton({ state.distribute(true) }, enabled = state.canDistribute) {
            Icon(Icons.Default.HorizontalDistribute, "Space evenly horizontally")
        }
        IconButton({ state.distribute(false) }, enabled = state.canDistribute) {
            Icon(Icons.Default.VerticalDistribute, "Space evenly vertically")
        }
    }
    Caption(
        if (oneGroup) "A group lines up with the bed."
        else "Lines up with the outermost object. Groups stay together. Spacing evenly needs three or more."
    )

    SectionLabel("Cut outline")
    // Box around uses a fixed 2 mm margin here, because this panel has no distance field.
    BoxAroundRow(state, 2.0)

    HorizontalDivider(color = BB.line)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Deletes every selected object. The label counts them, e.g. "Delete 3 objects".
        OutlinedButton(onClick = state::deleteSelection) {
            Text(if (oneGroup) "Delete group" else "Delete ${items.size} objects")
        }
    }
}

/**
 * Save the live look as a personal "my" preset, and delete the selected one. "Save" opens a name
 * dialog; the delete button is only shown while the selected material is a personal preset, and
 * asks for confirmation first.
 */
@Composable
private fun MyPresetButtons(state: AppState) {
    // saving shows the name dialog and confirmDelete shows the confirmation. Both live only in
    // this composable.
    var saving by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = { saving = true }, contentPadding = compactPadding) {
            Text("Save as my preset…", fontSize = 11.sp)
        }
        // Set only when the material is a personal preset, so built-in materials never get a
        // Delete button.
        val mine = state.material?.takeIf { state.isMyMaterial(it) }
        if (mine != null) {
            TextButton(
                onClick = { confirmDelete = true },
                contentPadding = compactPadding,
            ) { Text("Delete", fontSize = 11.sp, color = Color(0xFFE06060)) }
        }
    }
    if (saving) SaveMyPresetDialog(state, done = { saving = false })
    val selected = state.material
    // The dialog is skipped while no material is chosen, even if confirmDelete is still set. The
    // name shown and deleted is the material read at composition.
    if (confirmDelete && selected != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete \"$selected\"?") },
            confirmButton = {
                TextButton(onClick = { state.deleteMyMaterial(selected); confirmDelete = false }) {
                    Text("Delete", color = Color(0xFFE06060))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
        )
    }
}

/** Name prompt for saving/overwriting a personal preset. */
@Composable
fun SaveMyPresetDialog(state: AppState, done: () -> Unit) {
    // Pre-fill with the selected material's name when it is a personal preset.
    val nameState = remember { mutableStateOf(state.material?.takeIf { state.isMyMaterial(it) } ?: "") }
    // Starts from the chosen material only when it is a personal preset, so saving again replaces
    // that preset by default. With a built-in material or none, it starts empty.
    var name by nameState
    // Whether the saved preset is marked light-aware; starts from the current material's setting.
    val marksLightState = remember { mutableStateOf(state.materialMarksLight) }
    var marksLight by marksLightState
    // The trimmed name both enables Save and is the name saved: "  Birch " saves as "Birch", and a
    // name of only spaces keeps Save disabled.
    val cleaned = name.trim()
    // Dismissing, Cancel and Save all call done, which the caller uses to hide the dialog.
    AlertDialog(
        onDismissRequest = done,
        title = { Text("Save as my preset") },
        text = {
            saveMyPresetContent(state, cleaned, nameState, marksLightState)
        },
        confirmButton = {
            TextButton(
                enabled = cleaned.isNotEmpty(),
                onClick = {
                    state.saveMyMaterial(cleaned, marksLight)
                    done()
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = done) { Text("Cancel") }
        },
    )
}

@Composable
private fun PackButton(
    state: AppState,
    title: String = "Pack the pieces…",
    /** Whether the pack pieces view opens in filling mode. */
    startFilling: Boolean = false,
) {
    // The whole-design tools call this with the defaults, so from there the pack view opens with
    // startPackFilling false.
    OutlinedButton(
        onClick = {
            state.startPackFilling = startFilling
            state.showPackPieces = true
        },
        contentPadding = compactPadding,
    ) {
        Text(title)
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp))
    }
}

/**
 * An inline text field pre-filled with [start], committing on Enter or the trailing
 * [Icons.Default.Check] button, cancelling on Escape via [cancel]. [save] receives the final text.
 */
@Composable
private fun RowScope.RenameField(start: String, save: (String) -> Unit, cancel: () -> Unit) {
    // Remembered once for the field's lifetime, so start is read only when the field first
    // appears.
    var draft by remember { mutableStateOf(start) }
    OutlinedTextField(
        value = draft,
        onValueChange = { draft = it },
        singleLine = true,
        modifier = Modifier
            .weight(1f)
            .onPreviewKeyEvent { e ->
                when {
                    // Key-up events are ignored, so one press acts once.
                    e.type != KeyEventType.KeyDown -> false
                    e.key == Key.Enter || e.key == Key.NumPadEnter -> { save(draft); true }
                    e.key == Key.Escape -> { cancel(); true }
                    else -> false
                }
            },
        textStyle = TextStyle(color = BB.text, fontSize = 13.sp),
        trailingIcon = {
            IconButton(onClick = { save(draft) }) {
                Icon(Icons.Default.Check, contentDescription = "Save")
            }
        },
    )
}

// === Sheets panel =========================================================

@Composable
private fun SheetsSection(state: AppState) {
    // List of sheets, drawn topmost first so the front of the picture is at the top.
    val doc = state.document
    // Sheets are numbered from 1 to this count, with 1 at the back.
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
    // With no sheets, only the hint is drawn. The function returns before the list, the filter
    // note and the checks.
    if (sheets == 0) {
        Caption("For stacked designs: each sheet is a piece of wood, sheet 1 at the back. " +
            "Add sheets, then put pieces on them. For a photo: draw an outline round each part " +
            "that should stand out, select the photo and the outlines, and Make sheets.")
        return
    }

    // Counting down draws the highest number first: with 3 sheets the rows read 3 (front), 2, 1
    // (back).
    for (n in sheets downTo 1) {
        // Counts every item whose sheet equals n, hidden ones included.
        val count = doc.items.count { it.sheet == n }
        val single = state.sheetFilter == n
        // Keyed on n inside the loop, so each sheet number keeps its own menu flag.
        var menu by remember(n) { mutableStateOf(false) }
        // The menu hangs off the row, so both sit in one box.
        Box {
            // Clicking the row calls selectSheet. The eye icon inside it has its own click target
            // that only changes sheetFilter.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (single) BB.ember.copy(alpha = 0.18f)
                                else BB.panelRaised)
                    .clickable { state.selectSheet(n) }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            ) {
                // Sets sheetFilter to this sheet, or back to null when this sheet is already the
                // filtered one. sheetFilter holds one number, so at most one sheet is filtered at
                // a time.
                Icon(
                    if (single) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                    if (single) "Show every sheet again" else "Show and burn only this sheet",
                    modifier = Modifier.size(22.dp).clip(CircleShape)
                        .clickable { state.sheetFilter = if (single) null else n }.padding(3.dp),
                    tint = if (single) BB.ember else BB.secondary)
                // With a single sheet, n is 1 and the first branch wins, so the row reads "Sheet 1
                // · back".
                val tag = when (n) {
                    1 -> "Sheet $n \u00b7 back"
                    sheets -> "Sheet $n \u00b7 front"
                    else -> "Sheet $n"
                }
                Text(tag, modifier = Modifier.padding(start = 4.dp), fontSize = 13.sp,
                    softWrap = false, maxLines = 1)
                Text("  $count", color = BB.secondary, fontSize = 11.sp, softWrap = false, maxLines = 1)
                Spacer(Modifier.weight(1f))
                // Disabled while nothing is selected.
                TextButton(onClick = { state.putSelectionOnSheet(n) },
                    enabled = state.selectedIDs.isNotEmpty(), contentPadding = compactPadding) {
                    Text("Put selection here")
                }
                Text("\u22ef",
                    modifier = Modifier.clickable { menu = true }.padding(horizontal = 4.dp),
                    color = BB.secondary, fontSize = 14.sp)
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Move up passes -1 and move down passes +1. Each item closes the menu before
                // acting.
                DropdownMenuItem(text = { Text("Move sheet up") }, onClick = { menu = false; state.moveSheet(n, -1) })
                DropdownMenuItem(text = { Text("Move sheet down") }, onClick = { menu = false; state.moveSheet(n, +1) })
                DropdownMenuItem(text = { Text("Remove sheet") }, onClick = { menu = false; state.removeSheet(n) })
            }
        }
    }

    // Shown whenever a sheet filter is set.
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
    // NOTHING_UNDER issues get a warning sign and their own colour; every other kind gets an info
    // sign. Clicking an issue selects its items, with no primary item.
    for (issue in state.sheetIssues) {
        val warn = issue.kind == Sheets.Kind.NOTHING_UNDER
        Text((if (warn) "\u26a0 " else "\u24d8 ") + issue.message,
            modifier = Modifier.fillMaxWidth()
                .clickable { state.setSelection(issue.itemIDs.toSet(), null) }
                .padding(vertical = 2.dp),
            color = if (warn) BB.ember else BB.secondary, fontSize = 12.sp)
    }
}

// --- Photo ---

// Replaces the item's image content with the same data and adjusted settings.
private fun photoAdjust(
    state: AppState,
    item: JobItem,
    content: ItemContent.Image,
    f: (ImageAdjustments) -> ImageAdjustments,
) {
    // Builds fresh Image content from content.data and the adjusted settings, then replaces the
    // whole item. content is the one captured when the panel was composed, so each edit starts
    // from that snapshot's adjustments.
    state.updateItem(item.copy(content = ItemContent.Image(content.data, f(content.adjustments))))
}

// --- Sidebar ---

/** The left column: material, layers, the objects list and, when on, the sheets. */
@Composable
fun Sidebar(state: AppState) {
    // 340dp wide, and it scrolls as one column. The material and layers sections are wrapped in
    // tourStop calls with TourStop.MATERIAL and TourStop.LAYERS.
    Column(
        Modifier.width(340.dp).fillMaxHeight().background(BB.panel)
            .verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        tourStop(state, TourStop.MATERIAL) { SidebarMaterialColumn(state) }
        tourStop(state, TourStop.LAYERS) { LayersHeader(state) }
        // key(layer.id) ties each card's remembered flags to its layer, so reordering or deleting
        // layers does not carry an open rename or advanced section over to another card.
        for (layer in state.document.layers) key(layer.id) { LayerCard(state, layer) }
        if (state.document.items.isNotEmpty()) {
            SectionLabel("Objects")
            ObjectList(state)
        }
        // The sheets section appears only while state.showSheets is on.
        if (state.showSheets) SheetsSection(state)
    }
}

@Composable
private fun SidebarMaterialColumn(state: AppState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionLabel("Material")
        MaterialPicker(state)
        // Follows materialMarksLight, the same flag that the save dialog offers to set.
        if (state.materialMarksLight) {
            Caption("Marks light: photos burn as a negative.")
        }
        MyPresetButtons(state)
    }
}

// Builds the dropdown menu items for the sidebar's layer choices and closes the menu after each choice.
@Composable
private fun ColumnScope.SidebarMenuContent(state: AppState, open: MutableState<Boolean>) {
    // Each add item calls addLayer with its mode, then closes the menu through the shared state.
    DropdownMenuItem(onClick = { state.addLayer(LayerMode.FILL); open.value = false }, text = { Text("Fill layer") })
    DropdownMenuItem(onClick = { state.addLayer(LayerMode.LINE); open.value = false }, text = { Text("Line layer") })
    DropdownMenuItem(onClick = { state.addLayer(LayerMode.IMAGE); open.value = false }, text = { Text("Image layer") })
    HorizontalDivider(color = BB.line)
    // Only offered while the document has no guide line layer yet.
    DropdownMenuItem(onClick = { state.layerIDFor(AppState.BurnAs.GUIDE); open.value = false }, text = { Text("Guide (never burns)") }, enabled = state.document.layers.none { it.mode == LayerMode.LINE && it.name == GUIDE_LAYER })
}

@Composable
/** "Layers" label row with the sidebar menu. */
private fun LayersHeader(state: AppState) {
    Row(verticalAlignment = Alignment.CenterVertically) {SectionLabel("Layers")
        Spacer(Modifier.weight(1f))
        // The state object goes to SidebarMenuContent, so each menu item can close the menu after
        // acting.
        val menuOpenState = remember { mutableStateOf(false) }
        var menuOpen by menuOpenState
        Box {IconButton(onClick = { menuOpen = true }, Modifier.size(28.dp)) {Icon(Icons.Default.Menu, "More", Modifier.size(16.dp), BB.secondary)}
            DropdownMenu(menuOpen, { menuOpen = false }) {SidebarMenuContent(state, menuOpenState)}
        }
    }
}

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
    // A click anywhere on the row selects every member, with the first as primary. The eye and the
    // expander have their own click targets.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) BB.ember.copy(alpha = 0.2f) else Color.Transparent)
            .clickable { state.setSelection(ids, members.first().id) }
            .padding(horizontal = 4.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The eye shows hidden only when every member is hidden. With a mix of hidden and shown
        // members, a click hides them all, since !allHidden is true.
        val allHidden = members.all { it.hidden }
        Eye(allHidden) { state.setHidden(ids, !allHidden) }
        Icon(
            if (isOpen) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
            contentDescription = if (isOpen) "Hide what's in this group" else "Show what's in this group",
            modifier = Modifier.size(18.dp).clip(CircleShape).clickable { toggle() },
            tint = BB.secondary,
        )
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Default.FilterNone, contentDescription = null, modifier = Modifier.size(12.dp), tint = BB.secondary)
        Spacer(Modifier.width(6.dp))
        // The field starts from the stored name, or "" when the group has none, while the row
        // itself shows groupTitle. The text is passed to renameGroup as typed.
        if (renaming.value) {
            RenameField(
                start = state.document.groupName(group).orEmpty(),
                save = { name -> state.renameGroup(group, name); renaming.value = false },
                cancel = { renaming.value = false },
            )
        } else {
            Text(
                state.groupTitle(group),
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                maxLines = 1,
            )
            // The union of the member bounds, truncated to whole mm: 40.9 × 20.2 shows as 40×20
            // mm.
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

// Material picker menu: the user's own presets (if any) are listed above the built-in ones.
@Composable
private fun ColumnScope.materialPickerMenu(
    state: AppState,
    openState: MutableState<Boolean>,
) {
    // None clears the material by passing null.
    DropdownMenuItem(
        text = { Text("None") },
        onClick = remember(state) { { state.chooseMaterial(null); openState.value = false } },
    )
    val mine = state.getMyMaterialNames()
    // Headings appear only when personal presets exist. Otherwise the built-in names are listed
    // without a heading.
    if (mine.isNotEmpty()) {
        Text(
            "MY PRESETS",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = BB.secondary,
            fontSize = 10.sp,
        )
        for (name in mine) {
            DropdownMenuItem(
                text = { Text(name) },
                onClick = remember(state, name) { { state.chooseMaterial(name); openState.value = false } },
            )
        }
        HorizontalDivider(color = BB.line)
        Text(
            "BUILT IN",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = BB.secondary,
            fontSize = 10.sp,
        )
    }
    for (name in state.getBuiltInMaterialNames()) {
        DropdownMenuItem(
            text = { Text(name) },
            onClick = remember(state, name) { { state.chooseMaterial(name); openState.value = false } },
        )
    }
}

@Composable
private fun LinesRow(state: AppState, item: JobItem, text: ItemContent.Text) {
    // One segment per LineAlignment entry, labelled with its enum name. Picking the current one
    // does nothing; any other re-sends the text and font with the new alignment.
    val options = LineAlignment.entries.map { it.name to it }
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        options.forEachIndexed { i, (name, value) ->
            SegmentedButton(
                selected = item.textStyle.alignment == value,
                onClick = {
                    if (item.textStyle.alignment != value) {
                        state.setSelectedText(text.text, text.fontName, item.textStyle.copy(alignment = value))
                    }
                },
                shape = SegmentedButtonDefaults.itemShape(i, options.size),
                icon = {},
                label = { Text(name, fontSize = 12.sp, softWrap = false, maxLines = 1) },
            )
        }
    }
}

/** Font menu entries: picking one reports its PostScript name and closes the menu. */
@Composable
private fun ColumnScope.fontPickerMenuItems(onPick: (String) -> Unit, open: MutableState<Boolean>) {
    // Lists every family in FontCatalog. The label shows the family name, but onPick receives
    // FontCatalog.psName for it.
    for (f in FontCatalog.families) {
        DropdownMenuItem(text = { fontPickerItemLabel(f) }, onClick = {
            onPick(FontCatalog.psName(f)); open.value = false
        })
    }
}

/** Label of the layer picker button: the item's layer name, or a dash when there is none. */
@Composable
private fun RowScope.layerPickerLabel(state: AppState, item: JobItem) {
    val l = state.document.layer(item.layerID)
    Text(l?.name ?: "—")
}

/** Layer menu entries: picking one moves the item to that layer and closes the menu. */
@Composable
private fun ColumnScope.layerPickerItems(state: AppState, item: JobItem, open: MutableState<Boolean>) {
    // Moves only this item, by copying it with the new layerID; other selected items keep their
    // layers.
    for (l in state.document.layers) {
        DropdownMenuItem(text = { Text(l.name) },
            onClick = { state.updateItem(item.copy(layerID = l.id)); open.value = false })
    }
}

private fun photoBurnPreview(state: AppState, it: Boolean) { state.showBurnPreview = it }
// Each image adjustment replaces one field of the item's ImageAdjustments.
private fun photoBrightness(state: AppState, item: JobItem, c: ItemContent.Image, v: Float) { photoAdjust(state, item, c) { it.copy(brightness = v.toDouble()) } }
private fun photoContrast(state: AppState, item: JobItem, c: ItemContent.Image, v: Float) { photoAdjust(state, item, c) { it.copy(contrast = v.toDouble()) } }
private fun photoSharpen(state: AppState, item: JobItem, c: ItemContent.Image, v: Float) { photoAdjust(state, item, c) { it.copy(sharpen = v.toDouble()) } }
private fun photoInvert(state: AppState, item: JobItem, c: ItemContent.Image, v: Boolean) { photoAdjust(state, item, c) { it.copy(invert = v) } }

/** Label of the photo layer's dither button: the current [DitherMethod]. */
@Composable
private fun RowScope.photoDitherLabel(layer: Layer) { Text(layer.dither.label) }

/** Dither menu entries: picking one sets the layer's dither method and closes the menu. */
@Composable
private fun ColumnScope.photoDitherItems(state: AppState, layer: Layer, open: MutableState<Boolean>) {
    for (d in DitherMethod.entries) {
        DropdownMenuItem(text = { Text(d.label) },
            onClick = { state.updateLayer(layer.copy(dither = d)); open.value = false })
    }
}

/** The Size panel's width field — resizes the selection to `it · unit` (0 or negative is ignored). */
private fun resizeByWidth(state: AppState, unit: Double, keep: MutableState<Boolean>, it: Double) {
    // Converts the display unit to mm: 6 in becomes 6 × 25.4 = 152.4 mm. keep is read when the
    // edit arrives, so flipping Keep proportions applies to the next edit without rebuilding the
    // field.
    if (it > 0) {
        state.resizeSelection(width = it * unit, keepProportions = keep.value)
    }
}

/** The Size panel's height field — resizes the selection to `it · unit` (0 or negative is ignored). */
private fun resizeByHeight(state: AppState, unit: Double, keep: MutableState<Boolean>, it: Double) {
    // Same as the width case, for height: 2 typed in inches arrives as 50.8 mm.
    if (it > 0) {
        state.resizeSelection(height = it * unit, keepProportions = keep.value)
    }
}

// Body of the save-my-preset dialog: lists the settings to keep, the name field,
// the "marks light" toggle and a hint when the name replaces or overrides a preset.
@Composable
private fun saveMyPresetContent(
    state: AppState,
    trimmed: String,
    nameState: MutableState<String>,
    marksLightState: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Keeps this design's settings for your " +
                "${MachineProfile.moduleLabel(state.laserWatts)} laser:",
            color = BB.secondary, fontSize = 13.sp,
        )
        // One row per setting to be saved, labelled with the same mode names LayerCard uses as
        // default layer names.
        for (p in state.getSettingsToSave()) {
            Row(verticalAlignment = Alignment.Top) {
                val modeLabel = when (p.mode) {
                    LayerMode.FILL -> "Engrave"
                    LayerMode.LINE -> "Cut / score"
                    LayerMode.IMAGE -> "Photo"
                }
                Text(
                    modeLabel,
                    modifier = Modifier.width(70.dp),
                    color = BB.secondary, fontSize = 13.sp,
                )
                // Power and speed are truncated for display. Passes appear only above 1, and the
                // density only when the setting has a line interval. Example: 40.6% at 3000.0 with
                // 2 passes reads "40% @ 3000 mm/min × 2".
                Text(
                    "${p.powerPercent.toInt()}% @ ${p.speed.toInt()} mm/min" +
                        (if (p.passes > 1) " × ${p.passes}" else "") +
                        (p.lineInterval?.let { " · ${Layer.Detail.label(it)}" } ?: ""),
                    fontSize = 13.sp,
                )
            }
        }
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Material name") },
            singleLine = true,
        )
        Toggle(
            label = "Marks light, like slate (burn photos as a negative)",
            value = marksLightState.value,
            onChange = { marksLightState.value = it },
        )
        // Checked against the trimmed name. A personal preset of that name takes the first branch
        // before built-in materials are looked at.
        if (state.isMyMaterial(trimmed)) {
            Caption("Replaces your preset with this name.")
        } else if (state.profile.materials.any { it.material == trimmed }) {
            Caption("Used instead of the built-in “$trimmed” settings.")
        }
    }
}

@Composable
private fun StyleChip(
    name: String,
    on: Boolean,
    enabled: Boolean,
    label: AnnotatedString,
    onClick: () -> Unit,
) {
    // The same shape clips, fills and borders the chip, so the click ripple stays inside the
    // rounded corners.
    val shape = RoundedCornerShape(7.dp)
    // With enabled false the chip ignores clicks, and its text is dimmed. name is set as the
    // content description, apart from the styled label.
    Box(
        modifier = Modifier
            .clip(shape)
            .background(
                color = if (on) BB.ember else Color.Transparent,
                shape = shape,
            )
            .border(
                width = 1.dp,
                color = if (on) BB.ember else Color.White.copy(alpha = 0.25f),
                shape = shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = name }
            .padding(horizontal = 11.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // on is checked before enabled, so a chip that is on always has white text.
        Text(
            text = label,
            color = when {
                on -> Color.White
                enabled -> BB.text
                else -> BB.secondary.copy(alpha = 0.5f)
            },
            fontSize = 13.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BurnAsPicker(current: AppState.BurnAs, onPick: (AppState.BurnAs) -> Unit) {
    Text("Burn as", fontSize = 13.sp)
    // One segment per burn mode, the current one selected.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // One segment per BurnAs entry, in declaration order, labelled with the raw enum name.
        val options = AppState.BurnAs.entries
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == current,
                onClick = { onPick(option) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
            ) {
                Text(option.name)
            }
        }
    }
    Caption(
        "Fill: engraved solid. Outline: just the edges, at engraving power, one pass. " +
            "Cut: on your line layer (Score), with the material's cutting settings. " +
            "Guide: stays on the bed, faint, never burns."
    )
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun ObjectRow(state: AppState, item: JobItem) {
    // Membership in the multi-selection tints the row. The stronger tint goes to the primary
    // selection, state.selection.
    val selected = item.id in state.selectedIDs
    // Keyboard modifiers are read from the window when the row is composed. The click handler uses
    // them to choose between a single selection and a toggle.
    val keys = LocalWindowInfo.current.keyboardModifiers
    var renaming by remember { mutableStateOf(false) }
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
        state.selection = item.id
    } else {
        // Worked case: with {a, b} selected, a Shift or Ctrl click on b leaves {a} with no primary
        // item; the same click on c gives {a, b, c} with c as primary.
        val ids = (
        (state.selectedIDs.let { set: Set<String> ->
    if (set.contains(item.id)) (set.minus(item.id)) else (set + item.id)
    }
    )
    )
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
                    // Hides or shows just this item.
                    state.setHidden(
                            setOf<String>(item.id),
                            !item.hidden)
                }
        )
        // The layer dot drops to 35% opacity while the item is hidden. layerColor is given null
        // when layerID matches no layer.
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
                    // A name that is blank after trimming is discarded and the old name kept. The
                    // field closes either way.
                    val s = n.trim()
                    if (s.isNotEmpty()) state.updateItem(item.copy(name = s))
                    renaming = false
                },
                cancel = fun() {
                    renaming = false
                }
            )
        } else {
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                color = if (item.hidden) BB.secondary else BB.text,
                fontSize = 13.sp,
                maxLines = 1
            )
            // A sheet badge such as "S2", shown only for items assigned to a sheet.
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
            // Item size truncated to whole mm, as in the group row.
            Text(
                text = "${(item.width.toInt())}×${(item.height.toInt())} mm",
                color = BB.secondary,
                fontSize = 11.sp
            )
        }
    }
}
