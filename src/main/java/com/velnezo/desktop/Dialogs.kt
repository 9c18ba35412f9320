/*
 * Shows the app's modal dialogs, each driven by a flag or nullable field on AppState. Dialogs
 * checks these fields on every composition and draws a dialog while its field is set. Each
 * dialog's buttons clear that field to close it, usually before calling into AppState. Input typed
 * into a dialog lives in remember state, so it starts fresh each time the dialog enters
 * composition. Longer work such as packing, code activation or starting a trial runs on a
 * coroutine scope owned by the dialog, with MutableState busy flags passed along so buttons stay
 * disabled meanwhile. Notice, UnitChips, CheckRow and FormField give the dialogs a shared look.
 */
package com.velnezo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.LayerMode
import com.velnezo.core.MachineProfile
import com.velnezo.core.MaterialTest
import com.velnezo.core.ProGate
import com.velnezo.core.fmt
import com.velnezo.desktop.ui.BB
import com.velnezo.desktop.ui.Caption
import com.velnezo.desktop.ui.NumberField
import com.velnezo.desktop.ui.SectionLabel
import com.velnezo.desktop.ui.Toggle
import com.velnezo.desktop.ui.TourStop
import com.velnezo.desktop.ui.TrialStartAction
import com.velnezo.desktop.ui.emberButtonColors
import com.velnezo.desktop.ui.packPiecesWork
import com.velnezo.desktop.ui.paywallActivate
import java.awt.Desktop
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.launch

/** The application's exit ([ExitApplicationAction]), provided by the window for the quit dialog. */
val LocalExitApplication = staticCompositionLocalOf<() -> Unit> { error("The window provides LocalExitApplication") }

/** Opens [url] in the browser where the desktop supports it. */
internal fun openInBrowser(url: String) {
    // runCatching swallows every failure here: a desktop without browse support, a malformed URI
    // or an error from browse. A click that can't reach a browser therefore does nothing and
    // throws nothing.
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
    }
}

/** Every dialog the app state asks for; each shows itself while its flag is set. */
@Composable
fun Dialogs(state: AppState) {
    // Several flags may be set at once. Each dialog is composed independently, and ones composed
    // later sit above earlier ones.
    if (state.askQuit) QuitDialog(state)
    // A pending file means a design was opened while the bed already had one. Clearing it closes
    // this dialog.
    state.pendingDesignFile?.let { OpenOrAddDialog(state, it) }
    if (state.askClear) ClearDialog(state)
    if (state.showAddText) AddTextDialog(state)
    if (state.showFitToMaterial) FitToMaterialDialog(state)
    if (state.showMaterialTest) MaterialTestDialog(state)
    if (state.showPackPieces) PackPiecesDialog(state)
    if (state.askLaserWatts) LaserWattsDialog(state)
    if (state.showMyLaser) MyLaserDialog(state)
    if (state.showStartChecklist) StartChecklistDialog(state)
    if (state.showFocusGuide) FocusGuideDialog(state)
    // Both Notice alerts clear their own flag on OK or on dismissal.
    if (state.showNotConnectedAlert) {
        Notice("Connect your laser first", TourStop.CONNECT.text) { state.showNotConnectedAlert = false }
    }
    if (state.showDisconnectedAlert) {
        Notice("The laser was disconnected.", "Check the USB cable (or the laser's Wi-Fi) and that the laser is on, then click Connect.") {
            state.showDisconnectedAlert = false
        }
    }
    // Each of these fields holds the action to run once the user confirms. Clearing it closes the
    // dialog without running the action.
    state.confirmInfrared?.let { InfraredDialog(state, it) }
    state.confirmLaserOn?.let { LaserOnDialog(state, it) }
    state.whatsNew?.let { lines -> Notice("What's new in VelneZo", lines) { state.whatsNew = null } }
    // The release dialog needs both an available release and the showing flag. While showing is
    // set, UpdateBanner hides, so only one of the two appears.
    state.updates.available?.let { if (state.updates.showing) UpdateDialog(state, it) }
    // Messages carried by updates and laserCheck close by setting their field back to null.
    state.updates.message?.let { Notice("Updates", it) { state.updates.message = null } }
    state.laserCheck.thankYou?.let { Notice("Thank you!", it) { state.laserCheck.thankYou = null } }
    // Last, so it sits over a dialog whose action asked for Pro.
    if (state.showPaywall) PaywallDialog(state)
}

/** A message with one OK button. */
@Composable
private fun Notice(title: String, text: String, ok: () -> Unit) = Notice(title, listOf(text), bullets = false, ok = ok)

/** A message of several lines, scrolling when long, with one OK button. */
@Composable
private fun Notice(title: String, lines: List<String>, bullets: Boolean = true, ok: () -> Unit) {
    // onDismissRequest is ok, so clicking outside the dialog or pressing Escape acts exactly like
    // the OK button.
    AlertDialog(
        onDismissRequest = ok,
        title = { Text(title) },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The single-text overload passes bullets = false, so a plain message shows no
                // bullet mark.
                for (line in lines) Text(if (bullets) "• $line" else line, fontSize = 13.sp, lineHeight = 18.sp)
            }
        },
        confirmButton = { Button(onClick = ok, colors = emberButtonColors()) { Text("OK") } },
    )
}

/** Closing with unsaved changes: save first, quit without saving, or stay. */
@Composable
private fun QuitDialog(state: AppState) {
    // LocalExitApplication's default throws, so this dialog needs a window that provides the exit
    // function.
    val exit = LocalExitApplication.current
    // Save exits only when saveFile returns true. When it returns false, the dialog stays open and
    // the user can choose again.
    AlertDialog(
        onDismissRequest = { state.askQuit = false },
        title = { Text("Save changes before quitting?") },
        text = { Text("Your design has changes that aren't saved.", color = BB.secondary, fontSize = 13.sp) },
        confirmButton = {
            Button(onClick = { if (saveFile(state)) { state.askQuit = false; exit() } }, colors = emberButtonColors()) {
                Text("Save")
            }
        },
        dismissButton = {
            Row {
                // Don't save clears the flag and exits at once, dropping the unsaved changes.
                TextButton(onClick = { state.askQuit = false; exit() }) { Text("Don't save") }
                TextButton(onClick = { state.askQuit = false }) { Text("Cancel") }
            }
        },
    )
}

/** Opening a design while the bed has one: open it instead, or add it into this one. */
@Composable
private fun OpenOrAddDialog(state: AppState, f: java.io.File) {
    // Both actions call cancel first to clear pendingDesignFile. They then pass the same file to
    // addDesign or to open.
    val cancel = { state.pendingDesignFile = null }
    AlertDialog(
        onDismissRequest = cancel,
        title = { Text("Open \u201c${f.nameWithoutExtension}\u201d?") },
        text = {
            Text(
                "The bed already has a design on it. Open this one instead, or add it to the design on the bed?",
                color = BB.secondary, fontSize = 13.sp,
            )
        },
        confirmButton = {
            Button(onClick = { cancel(); state.addDesign(f) }, colors = emberButtonColors()) { Text("Add to this design") }
        },
        dismissButton = {
            Row {
                TextButton(onClick = { cancel(); state.open(f) }) { Text("Open instead") }
                TextButton(onClick = cancel) { Text("Cancel") }
            }
        },
    )
}

/**
 * Confirms clearing the bed. The flag is cleared before clearAll runs, so the dialog closes
 * whatever clearAll does.
 */
@Composable
private fun ClearDialog(state: AppState) {
    AlertDialog(
        onDismissRequest = { state.askClear = false },
        title = { Text("Clear design?") },
        text = { Text("Everything on the bed is removed. Undo (Ctrl+Z) brings it back.", color = BB.secondary, fontSize = 13.sp) },
        confirmButton = {
            Button(onClick = { state.askClear = false; state.clearAll() }, colors = emberButtonColors()) { Text("Clear") }
        },
        dismissButton = { TextButton(onClick = { state.askClear = false }) { Text("Cancel") } },
    )
}

@Composable
private fun AddTextDialog(state: AppState) {
    // The text starts empty each time the dialog opens. Add stays disabled while the text is
    // blank, which includes whitespace only.
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { state.showAddText = false },
        title = { Text("Add text") },
        text = {
            OutlinedTextField(
                value = text, onValueChange = { text = it }, label = { Text("Text") },
                minLines = 2, modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            Button(
                onClick = { state.showAddText = false; state.addText(text) },
                enabled = text.isNotBlank(), colors = emberButtonColors(),
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = { state.showAddText = false }) { Text("Cancel") } },
    )
}

/** mm / in chips for a size typed in the dialog. */
@Composable
private fun UnitChips(inches: Boolean, onChange: (Boolean) -> Unit) {
    // The two chips act as a radio pair: "mm" is selected when inches is false and "in" when it is
    // true.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = !inches, onClick = { onChange(false) }, label = { Text("mm") })
        FilterChip(selected = inches, onClick = { onChange(true) }, label = { Text("in") })
    }
}

@Composable
private fun FitToMaterialDialog(state: AppState) {
    var inches by remember { mutableStateOf(false) }
    var w by remember { mutableStateOf(100.0) }
    var h by remember { mutableStateOf(100.0) }
    var border by remember { mutableStateOf(4.0) }
    // hasSelection is recomputed on every composition. Fit passes onlySelected && hasSelection, so
    // a toggle left on after the selection empties fits the whole design.
    val hasSelection = state.selectedIDs.isNotEmpty()
    var onlySelected by remember { mutableStateOf(false) }
    var showMaterial by remember { mutableStateOf(false) }
    val close = { state.showFitToMaterial = false }
    // Fit closes the dialog before calling fitDesign. A true result means the material was larger
    // than the bed and the design was fitted to the bed instead, which is logged. Fit is enabled
    // only when both width and height are above zero.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(TourStop.FIT.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(TourStop.FIT.text, color = BB.secondary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    NumberField("Width", w, decimals = 1) { w = it }
                    NumberField("Height", h, decimals = 1) { h = it }
                    // Width and height are in the chosen unit and are multiplied by 25.4 for
                    // inches on Fit. For example, 4 × 6 in becomes 101.6 × 152.4 mm.
                    UnitChips(inches) { inches = it }
                }
                // The border is always in millimetres; the unit chips don't convert it.
                NumberField("Border (mm)", border, decimals = 1) { border = it }
                // This toggle is offered only while something is selected.
                if (hasSelection) Toggle("Only what's selected", onlySelected) { onlySelected = it }
                Toggle("Draw the material's outline on the Guide layer", showMaterial) { showMaterial = it }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    close()
                    val unit = if (inches) 25.4 else 1.0
                    val bedLimited = state.fitDesign(w * unit, h * unit, border, onlySelected && hasSelection, showMaterial)
                    if (bedLimited) state.log("The material is bigger than your laser's bed, so the design fills the bed instead.")
                },
                enabled = w > 0 && h > 0, colors = emberButtonColors(),
            ) { Text("Fit") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}

/**
 * Splits on commas, semicolons and spaces, dropping empty pieces and anything that isn't a number.
 * Order and duplicates are kept. For example, "20, 40;x 60" splits into "20", "", "40", "x", "60"
 * and yields [20.0, 40.0, 60.0].
 */
private fun numbers(text: String): List<Double> =
    text.split(',', ';', ' ').mapNotNull { it.trim().toDoubleOrNull() }

/**
 * Joins the values with ", " so that numbers() can read the text back. The dialog uses this to
 * seed its fields from the defaults.
 */
private fun listed(values: List<Double>): String = values.joinToString(", ", transform = ::fmt)

@Composable
private fun MaterialTestDialog(state: AppState) {
    // A default MaterialTest is built once, only to seed the powers and speeds fields. Its mode
    // isn't read.
    val defaults = remember { MaterialTest() }
    var mode by remember { mutableStateOf(LayerMode.FILL) }
    var powers by remember { mutableStateOf(listed(defaults.powers)) }
    var speeds by remember { mutableStateOf(listed(defaults.speeds)) }
    // Both lists are reparsed from the typed text on every composition. The button's enabled state
    // and the grid it inserts therefore always match the fields, and either list empty disables
    // the button.
    val p = numbers(powers)
    val s = numbers(speeds)
    val close = { state.showMaterialTest = false }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Material test grid") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "One square for every power and speed. Frame, then burn \u2014 pick the square you like.",
                    color = BB.secondary, fontSize = 13.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // FILL is labelled Engrave and LINE is labelled Cut / score. The chosen mode
                    // goes into the MaterialTest built on confirm.
                    FilterChip(selected = mode == LayerMode.FILL, onClick = { mode = LayerMode.FILL }, label = { Text("Engrave") })
                    FilterChip(selected = mode == LayerMode.LINE, onClick = { mode = LayerMode.LINE }, label = { Text("Cut / score") })
                }
                OutlinedTextField(
                    value = powers, onValueChange = { powers = it }, label = { Text("Powers (%)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = speeds, onValueChange = { speeds = it }, label = { Text("Speeds (mm/min)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Caption("The grid replaces what's on the bed. Undo (Ctrl+Z) brings it back.")
            }
        },
        confirmButton = {
            Button(
                onClick = { close(); state.insertMaterialTest(MaterialTest(mode = mode, powers = p, speeds = s)) },
                enabled = p.isNotEmpty() && s.isNotEmpty(), colors = emberButtonColors(),
            ) { Text("Add the grid") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Cancel") } },
    )
}

@Composable
private fun PackPiecesDialog(state: AppState) {
    // The dialog holds these as MutableState objects rather than delegated variables because
    // packPiecesWork takes the objects themselves. It reads the inputs and writes outcome and
    // working.
    val intoMaterial = remember { mutableStateOf(false) }
    val inches = remember { mutableStateOf(false) }
    val w = remember { mutableStateOf(100.0) }
    val h = remember { mutableStateOf(100.0) }
    val gap = remember { mutableStateOf(2.0) }
    val turn = remember { mutableStateOf(true) }
    // Opened from "Pack copies by shape", the dialog starts out filling with copies.
    val fill = remember { mutableStateOf(state.startPackFilling) }
    // outcome stays null until a pack finishes. Once it is set, the dismiss button reads Done
    // instead of Cancel.
    val outcome = remember { mutableStateOf<PackOutcome?>(null) }
    val working = remember { mutableStateOf(false) }
    // This scope belongs to the dialog's composition, so closing the dialog cancels a pack still
    // running in it.
    val scope = rememberCoroutineScope()
    val close = { state.showPackPieces = false }
    // The title follows startPackFilling, not the fill toggle, so turning fill on or off doesn't
    // change it.
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (state.startPackFilling) "Pack copies by shape" else "Pack the pieces") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Fits your pieces as close together as their real shapes allow, turning them where it helps, so you use less material.",
                    color = BB.secondary, fontSize = 13.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(selected = !intoMaterial.value, onClick = { intoMaterial.value = false }, label = { Text("The whole bed") })
                    FilterChip(selected = intoMaterial.value, onClick = { intoMaterial.value = true }, label = { Text("My material") })
                }
                // Width and height are asked for only when packing into material. Their values are
                // kept while the whole-bed chip is selected.
                if (intoMaterial.value) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                        NumberField("Width", w.value, decimals = 1) { w.value = it }
                        NumberField("Height", h.value, decimals = 1) { h.value = it }
                        UnitChips(inches.value) { inches.value = it }
                    }
                }
                NumberField("Gap (mm)", gap.value, decimals = 1) { gap.value = it }
                Toggle("Turn pieces to fit more", turn.value) { turn.value = it }
                Toggle("Fill with copies", fill.value) { fill.value = it }
                // Counts are pluralised and a zero copies or left-out part is omitted. For
                // example, packed 1, copies 3 and leftOut 2 reads "Placed 1 piece and 3 copies. 2
                // didn't fit." in ember; with leftOut 0 the text is green.
                outcome.value?.let { o ->
                    Text(
                        "Placed ${o.packed} piece${if (o.packed == 1) "" else "s"}" +
                            (if (o.copies > 0) " and ${o.copies} cop${if (o.copies == 1) "y" else "ies"}" else "") + "." +
                            (if (o.leftOut > 0) " ${o.leftOut} didn't fit." else ""),
                        color = if (o.leftOut > 0) BB.ember else BB.good, fontSize = 13.sp,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    working.value = true
                    outcome.value = null
                    scope.launch { packPiecesWork(state, intoMaterial, inches, w, h, gap, turn, fill, outcome, working) }
                },
                enabled = !working.value, colors = emberButtonColors(),
            ) { Text(if (working.value) "Packing\u2026" else "Pack") }
        },
        dismissButton = { TextButton(onClick = close) { Text(if (outcome.value != null) "Done" else "Cancel") } },
    )
}

@Composable
private fun LaserWattsDialog(state: AppState) {
    // orEmpty turns a profile with no listed choices into an empty row, leaving only Later.
    val choices = MachineProfile.laserWattsChoices(state.profile.id).orEmpty()
    AlertDialog(
        onDismissRequest = { state.askLaserWatts = false },
        title = { Text("Which laser module?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Your ${state.profile.displayName} takes more than one laser module. Pick yours: material presets then start from settings for that laser.",
                    color = BB.secondary, fontSize = 13.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (w in choices) {
                        // Each choice button passes its watts value to chooseLaserWatts, labelled
                        // by moduleLabel.
                        OutlinedButton(onClick = { state.chooseLaserWatts(w) }) { Text(MachineProfile.moduleLabel(w)) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { state.askLaserWatts = false }) { Text("Later") } },
    )
}

@Composable
private fun StartChecklistDialog(state: AppState) {
    var dontShow by remember { mutableStateOf(false) }
    // Cancel clears checklistContinues as well as the show flag, so the next checklist opens as a
    // fresh burn unless it is set again.
    val cancel = { state.showStartChecklist = false; state.checklistContinues = false }
    // The confirm button reads checklistContinues before closing and passes it to homeThenBurn.
    // Don't show this again is applied only on confirm, through skipChecklist(true); Cancel
    // ignores the box.
    AlertDialog(
        onDismissRequest = cancel,
        title = { Text(if (state.checklistContinues) "Before you continue the burn" else "Before you burn") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (line in listOf(
                    "Safety glasses on.",
                    "The material is flat on the bed and the laser is focused on it.",
                    "You framed it, and it lands where you want.",
                    "Stay with the laser while it burns. To stop, click Stop or press the laser's red button.",
                )) Text("\u2022 $line", fontSize = 13.sp)
                CheckRow("Don't show this again", dontShow) { dontShow = it }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val continuing = state.checklistContinues
                    state.showStartChecklist = false
                    if (dontShow) state.skipChecklist(true)
                    state.homeThenBurn(continuing)
                },
                colors = emberButtonColors(),
            ) { Text(if (state.checklistContinues) "Continue burn" else "Burn") }
        },
        dismissButton = { TextButton(onClick = cancel) { Text("Cancel") } },
    )
}

@Composable
private fun FocusGuideDialog(state: AppState) {
    // A gap above zero is printed with no decimals under Locale.ROOT, so the digits don't depend
    // on the system locale. For example, 2.6 shows as 3 and 50.0 as 50. A gap of zero or less
    // falls back to the manual.
    val gap = state.profile.focusGapMM
    Notice(
        "Focus the laser",
        listOf(
            "The laser knows where it is now. Before you burn, set its height over the material so the beam is sharp.",
            if (gap > 0) "On the ${state.profile.displayName}, the gap between the laser and the material is " +
                String.format(Locale.ROOT, "%.0f", gap) + " mm."
            else "Set the gap between the laser and the material the way your laser's manual shows.",
        ),
        bullets = false,
    ) { state.showFocusGuide = false }
}

@Composable
private fun InfraredDialog(state: AppState, run: () -> Unit) {
    // Confirming clears the request, sets infraredWarned and then runs the held action. Cancel or
    // dismissal clears it without running anything.
    AlertDialog(
        onDismissRequest = { state.confirmInfrared = null },
        title = { Text("Infrared laser: 1064 nm glasses") },
        text = {
            Text(
                "The 1W IR module's beam is infrared. Wear glasses rated for 1064 nm before it fires.",
                color = BB.secondary, fontSize = 13.sp,
            )
        },
        confirmButton = {
            Button(
                onClick = { state.confirmInfrared = null; state.infraredWarned = true; run() },
                colors = emberButtonColors(),
            ) { Text("Glasses on") }
        },
        dismissButton = { TextButton(onClick = { state.confirmInfrared = null }) { Text("Cancel") } },
    )
}

@Composable
private fun LaserOnDialog(state: AppState, ask: Pair<String, () -> Unit>) {
    // ask.first is the title and ask.second the action. On confirm, the request is cleared,
    // setSkipFaint(true) is applied if the box is ticked, and then the action runs.
    var dontWarn by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { state.confirmLaserOn = null },
        title = { Text(ask.first) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "This traces the outline with the real beam at very low power. Glasses on, it's the real laser.",
                    color = BB.secondary, fontSize = 13.sp,
                )
                CheckRow("Don't warn me again", dontWarn) { dontWarn = it }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    state.confirmLaserOn = null
                    if (dontWarn) state.setSkipFaint(true)
                    ask.second()
                },
                colors = emberButtonColors(),
            ) { Text("Glasses on, go") }
        },
        dismissButton = { TextButton(onClick = { state.confirmLaserOn = null }) { Text("Cancel") } },
    )
}

@Composable
private fun UpdateDialog(state: AppState, release: Updates.Release) {
    val u = state.updates
    // Update now is disabled while progress is non-null, so a second install can't start during a
    // download. Later only clears showing, so the release stays available and UpdateBanner can
    // show it again.
    AlertDialog(
        onDismissRequest = { u.showing = false },
        title = { Text("VelneZo ${release.version} is available") },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (note in release.notes) Text("\u2022 $note", fontSize = 13.sp, lineHeight = 18.sp)
                u.progress?.let { p ->
                    Text("Downloading the update\u2026", color = BB.secondary, fontSize = 12.sp)
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            Button(onClick = { u.install() }, enabled = u.progress == null, colors = emberButtonColors()) { Text("Update now") }
        },
        dismissButton = { TextButton(onClick = { u.showing = false }) { Text("Later") } },
    )
}

@Composable
private fun PaywallDialog(state: AppState) {
    // All paywall input and status lives in remember state. The code and the email reset each time
    // the paywall opens.
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val trialBusy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The trial action is built once, with the MutableState objects and the dialog's scope. It
    // reads the current email and writes trialBusy and problem without being rebuilt.
    val startTrial = remember { TrialStartAction(scope, trialBusy, problem, state, email) }
    val close = { state.showPaywall = false }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("VelneZo Pro") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The reason is optional. It also goes into the buy link, so the link matches the
                // text shown.
                state.paywallReason?.let { Text(it, fontSize = 13.sp, lineHeight = 18.sp) }
                Button(
                    onClick = {
                        openInBrowser(ProGate.buyURL(ProState.PLATFORM, state.paywallReason, state.prefs.get("installID", null)))
                    },
                    colors = emberButtonColors(),
                ) { Text("Get Pro") }
                SectionLabel("Have a code?")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = code.value, onValueChange = { code.value = it }, label = { Text("Code") },
                        singleLine = true, modifier = Modifier.weight(1f),
                    )
                    // Activate sets busy and clears the old message before launching
                    // paywallActivate. The button stays disabled while busy is true or the code is
                    // blank.
                    OutlinedButton(
                        onClick = {
                            busy.value = true
                            message.value = null
                            scope.launch { paywallActivate(state, code, message, busy) }
                        },
                        enabled = code.value.isNotBlank() && !busy.value,
                    ) { Text(if (busy.value) "Checking\u2026" else "Activate") }
                }
                message.value?.let { Text(it, color = BB.stop, fontSize = 12.sp) }
                // The trial is offered only when the server offers one and none was started.
                state.pro.trialOffer?.takeIf { it.offered && state.pro.trial == null }?.let { offer ->
                    SectionLabel("Free trial")
                    // The caption shows the number of days the server offers and the end date
                    // trialEndDate works out from it.
                    Caption("Every Pro tool free for ${offer.days} days, until ${state.pro.trialEndDate(offer.days)}.")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = email.value, onValueChange = { email.value = it }, label = { Text("Email") },
                            singleLine = true, modifier = Modifier.weight(1f),
                        )
                        // Start free trial needs a non-blank email and no trial start already
                        // running.
                        OutlinedButton(onClick = startTrial, enabled = email.value.isNotBlank() && !trialBusy.value) {
                            Text(if (trialBusy.value) "Starting\u2026" else "Start free trial")
                        }
                    }
                    problem.value?.let { Text(it, color = BB.stop, fontSize = 12.sp) }
                }
            }
        },
        confirmButton = { TextButton(onClick = close) { Text("Close") } },
    )
}

/** Review status of a sent laser check, in words. */
private fun statusText(s: LaserCheck.Sent): String = when (s.status) {
    "approved" -> "On VelneZo's list"
    "declined" -> "Declined" + (s.note?.let { ": $it" } ?: "")
    "needs_photo" -> "Waiting for a photo of the burned card" + (s.photoCode?.let { " (code $it)" } ?: "")
    else -> "Waiting for review"
} + (s.note?.takeIf { s.status != "declined" }?.let { ". $it" } ?: "")

/** Laser ▸ My Laser: pick the laser, and add one that isn't on the list with a laser check. */
@Composable
private fun MyLaserDialog(state: AppState) {
    // All the form's fields are read from and written to state.laserCheck. Its values therefore
    // belong to that object, not to this dialog's composition.
    val c = state.laserCheck
    AlertDialog(
        onDismissRequest = { state.showMyLaser = false },
        title = { Text("My Laser") },
        text = {
            Column(
                Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (state.isConnected) Caption("Connected: ${state.profile.displayName}")
                SectionLabel("Your laser")
                // These ids tag matching rows with "Looks like yours".
                val looksLike = state.looksLikeYours.map { it.id }.toSet()
                // The laser list (the service's, else the built-in one), then generic GRBL.
                val generic = MachineProfile.genericGRBL.id to MachineProfile.genericGRBL.displayName
                // Generic GRBL is appended after the list. Clicking the row or its radio button
                // both call chooseLaser with the row's id.
                for ((id, name) in c.known.map { it.slug to it.name } + generic) {
                    Row(Modifier.fillMaxWidth().clickable { state.chooseLaser(id) }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = state.chosenLaserID == id, onClick = { state.chooseLaser(id) })
                        Text(name, fontSize = 13.sp)
                        if (id in looksLike) Text("  Looks like yours", color = BB.good, fontSize = 12.sp)
                    }
                }
                // Forget my choice passes null to chooseLaser.
                if (state.chosenLaserID != null) {
                    TextButton(onClick = { state.chooseLaser(null) }) { Text("Forget my choice") }
                }
                // Each sent check shows its laser and its status from statusText. For example,
                // status "needs_photo" with photoCode "42" and note "Thanks" reads "Waiting for a
                // photo of the burned card (code 42). Thanks". For a declined check, the note
                // follows a colon and isn't repeated.
                for (s in c.sent) Caption("${s.laser}: ${statusText(s)}")
                // The adding flag swaps the Add My Laser button for the form itself.
                if (!c.adding) {
                    OutlinedButton(onClick = { state.openAddMyLaser() }) { Text("Not on the list? Add My Laser") }
                } else {
                    AddMyLaserForm(state, c)
                }
            }
        },
        confirmButton = { TextButton(onClick = { state.showMyLaser = false }) { Text("Close") } },
    )
}

@Composable
private fun AddMyLaserForm(state: AppState, c: LaserCheck) {
    SectionLabel("Add My Laser")
    c.reward?.let { Text(it, color = BB.good, fontSize = 13.sp) }

    // The form runs in four numbered steps, but nothing forces their order. Only canSend decides
    // when Send is enabled.
    Text("1. Read the laser's settings", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    if (!state.isConnected) Caption("Connect the laser first.")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Read settings is enabled only while connected and no read is running.
        OutlinedButton(onClick = { state.readLaserForCheck() }, enabled = state.isConnected && !c.reading) {
            Text(if (c.reading) "Reading\u2026" else "Read settings")
        }
        // After a read, this shows how many settings were read, together with firmwareLine.
        if (c.settings.isNotEmpty()) Caption("${c.settings.size} settings read. ${c.firmwareLine}")
    }
    c.readError?.let { Text(it, color = BB.stop, fontSize = 12.sp) }

    Text("2. Which laser is it?", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // Picking a brand stores it in c.brand and closes the menu. The button shows "Brand" while
    // c.brand is empty.
    var brandsOpen by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { brandsOpen = true }) { Text(c.brand.ifEmpty { "Brand" }) }
        DropdownMenu(expanded = brandsOpen, onDismissRequest = { brandsOpen = false }) {
            for (b in c.brands) DropdownMenuItem(text = { Text(b) }, onClick = { c.brand = b; brandsOpen = false })
        }
    }
    FormField("Model", c.model) { c.model = it }
    FormField("Laser power (W)", c.watts) { c.watts = it }
    FormField("Rotary (if you have one)", c.rotary) { c.rotary = it }
    FormField("Notes", c.notes) { c.notes = it }

    Text("3. Burn the check card", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    OutlinedButton(onClick = { state.loadCheckCard() }) { Text(if (c.cardLoaded) "Put the card on the bed again" else "Put the check card on the bed") }
    CheckRow("I burned the card", c.burnedCard) { c.burnedCard = it }
    // toInt drops any fraction of EXPECTED_LADDER for the label. The typed ladder text is stored
    // in c as it is.
    FormField("Ladder length (mm, about ${LaserCheck.EXPECTED_LADDER.toInt()})", c.ladder) { c.ladder = it }
    // The expected strip length is added to the label only when c.expectedStrip is non-null.
    FormField("Strip length (mm" + (c.expectedStrip?.let { ", about $it" } ?: "") + ")", c.strip) { c.strip = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The chooser filters to jpg, jpeg and png. A null result, such as a cancelled chooser,
        // leaves the current photo unchanged.
        OutlinedButton(onClick = {
            FileChooser.choose(false, null, listOf("jpg", "jpeg", "png"))?.let { c.choosePhoto(it) }
        }) { Text(if (c.photo == null) "Add a photo of the card\u2026" else "Change the photo\u2026") }
        c.photoPreview?.let { Image(it, "Photo of the burned card", Modifier.heightIn(max = 64.dp)) }
    }

    Text("4. About you", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    FormField("Name", c.name) { c.name = it }
    FormField("Email", c.email) { c.email = it }
    CheckRow("Credit me by name", c.credit) { c.credit = it }
    c.sendError?.let { Text(it, color = BB.stop, fontSize = 12.sp) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Send is enabled by c.canSend, and its label changes while c.sending is true.
        Button(onClick = { state.sendLaserCheck() }, enabled = c.canSend, colors = emberButtonColors()) {
            Text(if (c.sending) "Sending\u2026" else "Send")
        }
        TextButton(onClick = { c.startOver() }) { Text("Start over") }
    }
}

/** A checkbox with its label; a click anywhere on the row toggles it. */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row toggles by passing !checked, while the checkbox passes its own new value; both reach
    // the same onChange.
    Row(Modifier.clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, fontSize = 13.sp)
    }
}

@Composable
private fun FormField(label: String, value: String, onChange: (String) -> Unit) {
    // A single-line field at full width whose value comes from the caller, so each typed change
    // goes through onChange.
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
    )
}
