/*
 * Builds controls for the editing panels from local Compose state: a number field that buffers
 * typed text until Enter or focus loss, a collapsible sidebar of object groups with inline
 * renaming, a layer card, dropdown and segmented pickers, an inspector and a copies row. Each
 * control keeps its open, renaming or draft flags in remember, so they last only while the control
 * stays in composition. Edits leave through the callbacks the caller passes, except in LayerCard,
 * which writes a copied layer straight to AppState.updateLayer. CopiesSection feeds NumberField's
 * committed value back in as its next value, which re-formats the text.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.Layer
import com.velnezo.desktop.AppState
import java.util.Locale

/**
 * A labelled number field. The typed text is kept as typed until it is committed with Enter or
 * by leaving the field; "." and "," are both accepted as the decimal separator.
 */
@Composable
private fun NumberField(
    label: String,
    value: Double,
    decimals: Int,
    onChange: (Double) -> Unit,
) {
    // Locale.ROOT keeps "." as the separator whatever the system locale is. Trailing zeros and a
    // bare point are trimmed: with decimals = 2, 1.5 shows as "1.5" and 2.0 as "2". With decimals
    // = 0 the value is rounded, so 2.5 shows as "3".
    fun shown(v: Double): String =
        if (decimals == 0) Math.round(v).toString()
        else "%.${decimals}f".format(Locale.ROOT, v).trimEnd('0').trimEnd('.')

    // Seeded once from value; later changes to value reach the text only through the
    // LaunchedEffect at the end.
    var text by remember { mutableStateOf(shown(value)) }
    // Holds the previous focus state so onFocusChanged can tell a loss of focus from any other
    // event.
    var focused by remember { mutableStateOf(false) }
    // Bumped on every commit, so the text is re-formatted even when the value stays the same.
    var commits by remember { mutableStateOf(0) }
    // True while the text holds an edit that hasn't been committed yet.
    var typed by remember { mutableStateOf(false) }

    // Text that doesn't parse leaves the value alone.
    fun commit() {
        // Replacing "," lets "1,5" parse as 1.5. Text that still fails to parse calls nothing.
        text.replace(',', '.').toDoubleOrNull()?.let { onChange(it) }
        // This is bumped even when the parse fails, so the effect below puts the last good value
        // back in place of the rejected text.
        commits++
    }

    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            typed = true
        },
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.width(90.dp)
            .onFocusChanged {
                // This commits only when focus goes from held to lost. The first focus event, or a
                // repeated unfocused event, does nothing.
                if (focused && !it.isFocused) {
                    // Leaving the field without an edit calls nothing, so tabbing through an
                    // untouched field never reports its rounded text back as a new value.
                    if (typed) commit()
                    // This runs after commit() has bumped commits, so the effect sees no pending
                    // edit and re-formats the text.
                    typed = false
                }
                // Updated after the check, so the next event is compared with this one.
                focused = it.isFocused
            }
            .onPreviewKeyEvent {
                // Only KeyDown is matched, so the matching KeyUp does not commit a second time.
                if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) {
                    // Unlike focus loss, Enter commits even with no pending edit: with decimals =
                    // 2 and value 1.234 the field shows "1.23", and Enter on it untouched reports
                    // 1.23.
                    commit()
                    typed = false
                    // Consuming Enter keeps it from reaching the text field itself.
                    true
                } else false
            },
    )
    // Follow the value whenever there is no pending edit.
    LaunchedEffect(value, commits) {
        // While an edit is pending, outside changes to the value do not overwrite what the user is
        // typing. After a commit, typed is already false when this runs, so the text is re-shown
        // in canonical form.
        if (!typed) text = shown(value)
    }
}

/**
 * A fixed 340 dp column, full height, holding only the collapsible object list.
 */
@Composable
private fun Sidebar(
    groups: Map<String, List<String>>,
    onRenameGroup: (String, String) -> Unit,
    onRenameObject: (String, String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxHeight().width(340.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            // The object list starts expanded.
            var open by remember { mutableStateOf(true) }
            TextButton({ open = !open }) { Text(if (open) "▾ Objects" else "▸ Objects", fontSize = 11.sp) }
            // Collapsing removes ObjectList from composition, which drops its remembered set of
            // expanded groups, so every group comes back collapsed when the list is reopened.
            if (open) ObjectList(groups, onRenameGroup, onRenameObject)
        }
    }
}

@Composable
private fun ObjectList(
    groups: Map<String, List<String>>,
    onRenameGroup: (String, String) -> Unit,
    onRenameObject: (String, String) -> Unit,
) {
    // Names of the groups currently expanded.
    var open by remember { mutableStateOf(emptySet<String>()) }
    Column {
        // Rows follow the map's iteration order. Every group starts collapsed because the open set
        // starts empty.
        for ((group, objects) in groups) {
            // On rename, an expanded group's entry in open is swapped for the new name, so with
            // open = {A, B} renaming A to C leaves {B, C} and the group stays expanded. The
            // semicolon ends the if, so onRenameGroup is called whether or not the group was
            // expanded.
            GroupRow(
                name = group,
                expanded = group in open,
                onToggle = { open = if (group in open) open - group else open + group },
                onRename = { if (group in open) open = open - group + it; onRenameGroup(group, it) },
            )
            if (group in open) {
                // Each object row reports its own name together with the new one, and the rows are
                // composed only while their group is in open.
                for (name in objects) ObjectRow(name) { onRenameObject(name, it) }
            }
        }
    }
}

@Composable
private fun GroupRow(
    name: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    onRename: (String) -> Unit,
) {
    // Local to this row; the parent learns of a rename only when ✓ is pressed.
    var renaming by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onToggle) { Text(if (expanded) "▾" else "▸") }
        if (renaming) {
            // This is remembered inside the renaming branch, so each new rename starts again from
            // the group's current name. The group is renamed once, when ✓ is pressed.
            var draft by remember { mutableStateOf(name) }
            OutlinedTextField(value = draft, onValueChange = { draft = it }, singleLine = true)
            // The draft goes out exactly as typed, with no trimming or empty check, and rename
            // mode ends in the same click.
            TextButton({ onRename(draft); renaming = false }) { Text("✓") }
        } else {
            // Only clicking the name starts a rename; the arrow button toggles expansion instead.
            Text(name, modifier = Modifier.clickable { renaming = true })
        }
    }
}

/**
 * Shows the current material on a button and opens a menu of all materials in list order.
 */
@Composable
private fun MaterialPicker(
    current: String,
    materials: List<String>,
    onPick: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) { Text(current, fontSize = 12.sp) }
        // Dismissing the menu only closes it; onPick runs only from an item.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (material in materials) {
                // Each pick also closes the menu, here and in the other pickers.
                DropdownMenuItem(text = { Text(material) }, onClick = { onPick(material); open = false })
            }
        }
    }
}

@Composable
private fun LayerCard(
    state: AppState,
    layer: Layer,
    index: Int,
) {
    // Every edit in the card sends a whole copied layer to updateLayer rather than a single field.
    fun set(l: Layer) {
        state.updateLayer(l)
    }

    var advanced by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // Indices count from 0, so index 0 gives "Layer 1".
    val defaultName = "Layer ${index + 1}"
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        // Clicking the name switches to rename mode, and the field replaces the name until it is
        // saved.
        if (renaming) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This is remembered inside the renaming branch, so each new rename starts again
                // from the layer's current name.
                var draft by remember { mutableStateOf(layer.name) }

                // A blank name falls back to the default one.
                fun save() {
                    set(layer.copy(name = draft.trim().ifEmpty { defaultName }))
                    // Cleared after set, which removes the field and with it the remembered draft.
                    renaming = false
                }

                // The weight lets the field take the row's remaining width beside ✓.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    singleLine = true,
                    modifier = Modifier.weight(1f).onPreviewKeyEvent {
                        // Enter on KeyDown saves just like ✓ and is consumed, so the field never
                        // receives it.
                        if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) {
                            save()
                            true
                        } else false
                    },
                )
                TextButton({ save() }) { Text("✓") }
            }
        } else {
            Text(layer.name, modifier = Modifier.clickable { renaming = true })
        }
        // This choice lives only in this card's composition and is never written into the layer.
        var custom by remember { mutableStateOf(false) }
        Box {
            var open by remember { mutableStateOf(false) }
            // The button label shows whichever of the two menu items was picked last.
            TextButton({ open = true }) { Text(if (custom) "Custom" else "Preset", fontSize = 12.sp) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                DropdownMenuItem(text = { Text("Preset") }, onClick = { custom = false; open = false })
                DropdownMenuItem(text = { Text("Custom") }, onClick = { custom = true; open = false })
            }
        }
        // Only flips the advanced flag and its arrow label.
        TextButton({ advanced = !advanced }) { Text(if (advanced) "▾ Advanced" else "▸ Advanced", fontSize = 11.sp) }
    }
}

/**
 * Unlike GroupRow and LayerCard, this row keeps no draft of its own.
 */
@Composable
private fun ObjectRow(
    name: String,
    onRename: (String) -> Unit,
) {
    var renaming by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (renaming) {
            // Each keystroke is a rename, and the field reflects only the name the parent passes
            // back.
            OutlinedTextField(value = name, onValueChange = onRename, singleLine = true)
            // The name has already been sent on every keystroke, so ✓ only leaves rename mode.
            TextButton({ renaming = false }) { Text("✓") }
        } else {
            Text(name, modifier = Modifier.clickable { renaming = true })
        }
    }
}

@Composable
private fun Inspector(
    objectName: String,
    objectText: String?,
    onName: (String) -> Unit,
    onText: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        // Keying on objectName resets the local text when a different object is shown. Edits are
        // also sent out on every keystroke.
        var name by remember(objectName) { mutableStateOf(objectName) }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; onName(it) },
            label = { Text("Name") },
            singleLine = true,
        )
        // The text field appears only for objects that have text, and unlike the name field it is
        // not single-line, so it takes multi-line input.
        if (objectText != null) {
            // Keying on objectText resets the draft when the text changes from outside.
            var t by remember(objectText) { mutableStateOf(objectText) }
            OutlinedTextField(
                value = t,
                onValueChange = { t = it; onText(it) },
                label = { Text("Text") },
            )
        }
    }
}

/**
 * Draws one labelled row of segmented buttons for any option type; selection compares each option
 * with the current one by equality, so every option equal to it is shown selected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <V> OnShapeRows(
    rowLabel: String,
    rowOptions: List<Pair<String, V>>,
    rowCurrent: V,
    onPick: (V) -> Unit,
) {
    // One labelled row of segmented buttons, the one matching `current` selected.
    @Composable
    fun <T> choice(label: String, options: List<Pair<String, T>>, current: T, pick: (T) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label takes a fixed 60 dp so the buttons start at the same place whatever the
            // label's length.
            Text(label, Modifier.width(60.dp), fontSize = 13.sp)
            SingleChoiceSegmentedButtonRow {
                // itemShape(i, size) gives the first and last buttons their rounded outer corners.
                options.forEachIndexed { i, (text, option) ->
                    SegmentedButton(
                        selected = option == current,
                        onClick = { pick(option) },
                        shape = SegmentedButtonDefaults.itemShape(i, options.size),
                    ) { Text(text) }
                }
            }
        }
    }

    Column {
        choice(rowLabel, rowOptions, rowCurrent, onPick)
    }
}

/**
 * Same button-and-menu pattern as MaterialPicker, over font names.
 */
@Composable
private fun FontPicker(
    current: String,
    fonts: List<String>,
    onPick: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) { Text(current, fontSize = 12.sp) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (font in fonts) {
                DropdownMenuItem(text = { Text(font) }, onClick = { onPick(font); open = false })
            }
        }
    }
}

/**
 * Lists layers by name, but the picked Layer object itself, not its name, goes to onPick.
 */
@Composable
private fun LayerPicker(
    layers: List<Layer>,
    current: Layer?,
    onPick: (Layer) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        // "—" stands in when no layer is chosen.
        TextButton({ open = true }) { Text(current?.name ?: "—", fontSize = 12.sp) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (layer in layers) {
                DropdownMenuItem(text = { Text(layer.name) }, onClick = { onPick(layer); open = false })
            }
        }
    }
}

/**
 * Holds the column count locally, starting at one, and sends it only when Copy is pressed; nothing
 * clamps it, so 0 or a negative count reaches onCopies as entered.
 */
@Composable
private fun CopiesSection(
    onCopies: (Int) -> Unit,
) {
    // This is held as a Double to fit NumberField, and it is shown with no decimals.
    var cols by remember { mutableStateOf(1.0) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The committed value is written to cols and fed back as value, so typing "2,5" and
        // pressing Enter stores 2.5 and the field then shows "3".
        NumberField("Columns", cols, 0) { cols = it }
        // Rounded the way the field shows it, so 2.5 makes 3 copies.
        TextButton({ onCopies(Math.round(cols).toInt()) }) { Text("Copy", fontSize = 11.sp) }
    }
}
