/*
 * Builds the inspector side panel for the selected job item. It collects selectedItem,
 * lineEditActive and burnAs from AppState as Compose state, so any change to them recomposes the
 * panel. A text item gets text, font, bold/italic, lines, curve and on-shape controls, a line item
 * gets a point-editing toggle, and every item gets name, burn-as and transform fields. Edits go
 * back through AppState calls (updateItem, setSelectedText, setTextOnShape, setBurnAs) with new
 * copies of the item or style, never by changing the item in place. The name and text fields push
 * on every keystroke, while NumField holds a draft until the Done key action.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.platform.SystemFont
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LineAlignment
import com.velnezo.core.TextPath
import com.velnezo.desktop.AppState
import com.velnezo.desktop.platform.FontCatalog

@Composable
fun Inspector(state: AppState, modifier: Modifier = Modifier) {
    val selected by state.selectedItem.collectAsState()
    // Reading .value has the same effect as a by delegate: the flag is re-read on every
    // recomposition.
    val editing = state.lineEditActive.collectAsState().value
    val burnAs by state.burnAs.collectAsState()
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Inspector", style = MaterialTheme.typography.titleSmall)
        // Copying into a local val lets the null check smart-cast. The delegated selected can't be
        // smart-cast.
        val item = selected
        if (item == null) {
            Text("Select an item to edit its properties.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // With nothing selected, only the title and hint are shown.
            return@Column
        }
        // Keyed on the item id, so the draft survives recomposition but resets when another item
        // is selected.
        var name by remember(item.id) { mutableStateOf(item.name) }
        // Unlike the Text field below, an empty name is pushed too.
        TextField(value = name, onValueChange = {
            name = it
            state.updateItem(item.copy(name = it))
        }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
        // The as? cast yields null for any non-text content, so the whole text block is skipped
        // for lines, images and other kinds.
        val text = item.content as? ItemContent.Text
        if (text != null) {
            // Keyed on the item id like the name; clearing the field leaves the item holding its
            // last non-blank text.
            var t by remember(item.id) { mutableStateOf(text.text) }
            // Every keystroke is kept locally; only non-blank text is pushed to the item.
            TextField(value = t, onValueChange = {
                t = it
                if (it.isNotBlank()) state.setSelectedText(it, text.fontName)
            }, label = { Text("Text") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // Shows the catalog family for the stored PostScript name, falling back to the raw
            // name when the catalog has no match.
            FontPicker(FontCatalog.lookupByPs(text.fontName)?.family ?: text.fontName) {
                // Uses the stored text, not the local draft, and passes the current font name
                // along with the chosen family.
                state.setSelectedText(text.text, FontCatalog.psName(FontCatalog.family(it), text.fontName))
            }
            // Bold and italic resend the stored text and font together with a style copy, so they
            // change nothing but the style.
            TextStyleRow(state, item, text)
            LinesRow(state, item, text)
            CurveRow(state, item, text)
            // The Offset and Side fields appear only while the text has a textPath.
            text.textPath?.let { OnShapeRows(state, it) }
        }
        // Its label follows lineEditActive, so it reads "Done editing points" while point editing
        // is on and "Edit points" otherwise.
        if (item.content is ItemContent.Line) {
            OutlinedButton(onClick = { state.toggleLineEdit() }, modifier = Modifier.fillMaxWidth()) {
                Text(if (editing) "Done editing points" else "Edit points", fontSize = 12.sp)
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The picker shows burnAs from state, not a field of item, and every pick goes to
            // state.setBurnAs.
            BurnAsPicker(burnAs) { state.setBurnAs(it) }
        }
        Text("Transform", style = MaterialTheme.typography.labelMedium)
        // Kotlin's % keeps the dividend's sign, so 370 becomes 10.0, 720 becomes 0.0 and -30 stays
        // -30.0.
        NumField("Rotation (deg)", item.rotation) { state.updateItem(item.copy(rotation = it % 360.0)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // Equal weights split the row width evenly between X and Y.
            NumField("X (mm)", item.x, Modifier.weight(1f)) { state.updateItem(item.copy(x = it)) }
            // The row's weights let X and Y share the width, unlike the full-width default of the
            // Rotation field.
            NumField("Y (mm)", item.y, Modifier.weight(1f)) { state.updateItem(item.copy(y = it)) }
        }
    }
}

/**
 * Both chips are always enabled. Each label letter is drawn in the style it toggles, and the
 * chip's selected state shows the current flag.
 */
@Composable
private fun TextStyleRow(state: AppState, item: JobItem, text: ItemContent.Text) {
    val style = item.textStyle
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        StyleChip("Bold", style.bold, true,
            buildAnnotatedString { withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("B") } }) {
            // Text and font are passed unchanged, so only the bold flag flips.
            state.setSelectedText(text.text, text.fontName, style.copy(bold = !style.bold))
        }
        StyleChip("Italic", style.italic, true,
            buildAnnotatedString { withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append("I") } }) {
            state.setSelectedText(text.text, text.fontName, style.copy(italic = !style.italic))
        }
    }
}

@Composable
private fun OnShapeRows(state: AppState, tp: TextPath) {
    // Each field passes only its own named argument to setTextOnShape.
    NumField("Offset", tp.offset) { state.setTextOnShape(offset = it) }
    // Side is stored as an Int; toInt truncates toward zero, so 1.9 becomes 1 and -0.5 becomes 0.
    NumField("Side", tp.side.toDouble()) { state.setTextOnShape(side = it.toInt()) }
}

@Composable
private fun CurveRow(state: AppState, item: JobItem, text: ItemContent.Text) {
    // curve is a Double while the Slider works in Float, hence the toFloat here and the Double
    // snapping below.
    val curve = item.textStyle.curve
    Text("Curve", style = MaterialTheme.typography.labelMedium)
    // Math.round gives a whole number of steps, so 12.4 becomes 10.0 and 12.6 becomes 15.0.
    Slider(value = curve.toFloat(), onValueChange = { v ->
        // Snap to steps of 5 and only commit when the snapped value changes.
        val snapped = Math.round(v / 5.0) * 5.0
        if (snapped != curve) {
            // The slider's position is drawn from curve, so while dragging it jumps between
            // multiples of 5 instead of following the pointer.
            state.setSelectedText(text.text, text.fontName, item.textStyle.copy(curve = snapped))
        }
    }, valueRange = -360f..360f, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun StyleChip(name: String, on: Boolean, enabled: Boolean, label: AnnotatedString, onClick: () -> Unit) {
    // contentDescription gives the chip its full name, such as "Bold", because the visible label
    // is a single letter.
    FilterChip(
        selected = on,
        onClick = onClick,
        enabled = enabled,
        label = { Text(label) },
        modifier = Modifier.semantics { contentDescription = name },
    )
}

@Composable
private fun BurnAsPicker(current: AppState.BurnAs, onPick: (AppState.BurnAs) -> Unit) {
    // There is one segment per BurnAs entry, in declaration order. The shape count comes from
    // entries.size, so only the first and last segments get rounded ends whatever the number of
    // entries.
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // Unlike the alignment row, clicking the current option still calls onPick.
        AppState.BurnAs.entries.forEachIndexed { i, b ->
            SegmentedButton(
                selected = current == b,
                onClick = { onPick(b) },
                shape = SegmentedButtonDefaults.itemShape(i, AppState.BurnAs.entries.size),
                icon = {},
                label = { Text(b.label, fontSize = 12.sp, softWrap = false, maxLines = 1) },
            )
        }
    }
}

/**
 * Edits stay local in draft and reach commit only when Done is pressed. Keying remember on value
 * resets the draft whenever the stored value changes elsewhere.
 */
@Composable
private fun NumField(label: String, value: Double, modifier: Modifier = Modifier.fillMaxWidth(), commit: (Double) -> Unit) {
    // Double.toString renders the draft, so a stored 12 shows as "12.0".
    var draft by remember(value) { mutableStateOf(value.toString()) }
    // apply runs only from the Done action. Typing alone never commits, and the draft stays as
    // typed until Done or until value changes.
    fun apply() {
        val n = draft.toDoubleOrNull()
        // Unparsable or unchanged input reverts the draft to the stored value, so "abc" or "12"
        // over 12.0 both show "12.0" again and nothing is committed.
        if (n != null && n != value) commit(n) else draft = value.toString()
    }
    // onValueChange stores raw text with no validation, so partial input such as "-" or "1." can
    // be typed.
    TextField(value = draft, onValueChange = { draft = it }, label = { Text(label) },
        singleLine = true, modifier = modifier,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { apply() }))
}

@Composable
private fun FontPicker(family: String, onPick: (String) -> Unit) {
    // The open flag is remembered per FontPicker call site and is cleared either by dismissal or
    // by a pick.
    var open by remember { mutableStateOf(false) }
    Text("Font", style = MaterialTheme.typography.labelMedium)
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // The button draws the current family in its own face through systemFont.
            Text(family, fontFamily = systemFont(family), maxLines = 1)
        }
        // Choosing a family closes the menu before reporting the pick.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // onPick receives the family name. Inspector turns it back into a PostScript name with
            // FontCatalog.psName.
            FontCatalog.families.forEach { f ->
                DropdownMenuItem(
                    text = { Text(f, fontFamily = systemFont(f), maxLines = 1) },
                    onClick = {
                        open = false
                        onPick(f)
                    },
                )
            }
        }
    }
}

/**
 * Menu entries and the button render each family name in its own face.
 */
private fun systemFont(family: String): FontFamily = FontFamily(SystemFont(family))
