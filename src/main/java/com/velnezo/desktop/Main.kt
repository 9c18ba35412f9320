/*
 * Starts the desktop application and builds its single window. A file given on the command line is
 * either handed to a copy that is already running or opened in a fresh AppState, which then runs
 * its launch checks before the Compose application starts. The key handlers, the menu bar and the
 * window layout all read and change that one AppState. The toolbar, the Add list and the menus
 * call the same helpers (burn, openFile, saveFile and the exports), so an action reached from two
 * places behaves the same. Gated actions call state.requirePro first and stop when it returns
 * false.
 */
package com.velnezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.velnezo.core.ArtLibrary
import com.velnezo.core.MachineProfile
import com.velnezo.core.StarterProjects
import com.velnezo.core.ZAxisMode
import com.velnezo.core.fmt
import com.velnezo.desktop.ui.BB
import com.velnezo.desktop.ui.BedCanvas
import com.velnezo.desktop.ui.CropPhotoDialog
import com.velnezo.desktop.ui.DesignBar
import com.velnezo.desktop.ui.DesignToolStrip
import com.velnezo.desktop.ui.Inspector
import com.velnezo.desktop.ui.MachinePanel
import com.velnezo.desktop.ui.Sidebar
import com.velnezo.desktop.ui.TourStop
import com.velnezo.desktop.ui.TraceProgress
import com.velnezo.desktop.ui.VelneZoTheme
import com.velnezo.desktop.ui.compactPadding
import com.velnezo.desktop.ui.emberButtonColors
import com.velnezo.desktop.ui.startTour
import com.velnezo.desktop.ui.tourStop
import java.io.File
import java.net.URI
import javax.swing.Timer
import kotlinx.coroutines.launch

/** Framing speeds of the Frame menu: 0 keeps the generator's own (rapids, 3000 mm/min faint). */
private val FRAMING_SPEEDS = listOf("Fast" to 0.0, "Regular" to 1500.0, "Slow" to 600.0)

/** Faint line powers in percent; the generator caps them at 3%. */
private val FAINT_POWERS = listOf(0.1, 0.25, 0.5, 1.0, 3.0)

/** Puzzle sizes offered; makePuzzle keeps every piece at least 15 mm. */
private val PUZZLE_PIECES = listOf(4, 6, 9, 12, 16, 20, 25, 36, 50, 100)

/**
 * The hand-off check runs before AppState is built, so a second launch that passes its file on
 * creates no state and starts no window.
 */
fun main(args: Array<String>) {
    // Only the first argument is used, as a path; any further arguments are ignored.
    val file = args.firstOrNull()?.let(::File)
    // A running copy took the file and opens it: this launch has nothing more to do.
    if (file != null && SingleInstance.handOff(file)) return

    val state = AppState()
    // The launch file is opened before the window exists, so the first frame already shows it.
    file?.let(state::openAny)
    state.updates.checkOnLaunch()
    // A missing tourSeen preference reads as false, so a fresh preferences store counts as a first
    // run.
    val firstRun = !state.prefs.getBoolean("tourSeen", false)
    // firstRun is passed along with the current version, so the first launch and later launches
    // can decide differently what to show.
    state.whatsNew = WhatsNew.pending(state.prefs, state.updates.current, firstRun)
    if (firstRun) state.startTour()
    // The trial check and the laser checks run in separate coroutines, so neither waits for the
    // other.
    state.scope.launch { state.checkTrial() }
    state.scope.launch {
        state.laserCheck.refreshList()
        // checkSent only starts after refreshList has returned, because both calls run in order in
        // the same coroutine.
        state.laserCheck.checkSent(state.pro)
    }

    application {
        // Wraps the application scope so that quit, the menu and the quit dialog can all end the
        // application through one action.
        val exit = ExitApplicationAction(this)
        val windowState = rememberWindowState(width = 1440.dp, height = 920.dp)
        // The title uses the open file's name, or Untitled when no file is open. PenKeyHandler
        // gets key events in the preview pass, before the focused content sees them.
        // ShortcutKeyHandler only gets the events that the content did not consume.
        Window(
            onCloseRequest = { quit(state, exit) },
            state = windowState,
            title = (state.file?.name ?: "Untitled") + " — VelneZo",
            onPreviewKeyEvent = PenKeyHandler(state),
            onKeyEvent = ShortcutKeyHandler(state),
        ) {
            val windowScope = this
            // Keyed on window, so the setup runs once for each AWT window and is released with it.
            DisposableEffect(window) {
                // The AWT window and its content pane both get the theme background, so any area
                // Compose has not painted matches the theme.
                window.background = VelneZoAwtColor(BB.background)
                window.contentPane.background = VelneZoAwtColor(BB.background)
                val tracker = WindowFocusTracker()
                window.addWindowFocusListener(tracker)
                // This Swing timer fires on the event dispatch thread and repaints the window
                // every 1000 ms.
                val repaint = Timer(1000) { window.repaint() }
                repaint.start()
                // The focus tracker and the timer go to WindowFocusDisposable, which the effect
                // returns for disposal.
                WindowFocusDisposable(windowScope, tracker, repaint)
            }
            // Keyed on Unit, so the hand-off listener is registered once for as long as the window
            // stays composed.
            DisposableEffect(Unit) {
                // A second launch hands its file over: open it and bring this window forward.
                SingleInstance.listen { f ->
                    state.openAny(f)
                    // The window is restored before toFront, so a minimized window is raised and
                    // not left in the taskbar.
                    windowState.isMinimized = false
                    window.toFront()
                    window.requestFocus()
                }
                NoopDisposable()
            }
            AppMenuBar(state, exit)
            WindowContent(state, exit)
        }
    }
}

/** Closing with unsaved changes asks first; otherwise the application ends. */
private fun quit(state: AppState, exit: ExitApplicationAction) {
    // When there are unsaved changes, exit is not called: the flag is set and the window stays
    // open.
    if (state.hasUnsavedChanges) state.askQuit = true else exit()
}

/** What the window shows, under the theme; [exit] ends the application (the quit dialog's). */
@Composable
internal fun WindowContent(state: AppState, exit: () -> Unit) {
    // The exit action is provided as a composition local, so nested composables can end the
    // application without it being passed down through every call. The theme wraps the whole
    // window content.
    CompositionLocalProvider(LocalExitApplication provides exit) { VelneZoTheme { MainContent(state) } }
}

@Composable
private fun MainContent(state: AppState) {
    // Remembered per AppState, so recomposition reuses one drop target and does not create a new
    // one each time.
    val drop = remember(state) { FileDrop(state) }
    // The start predicate accepts every drag; FileDrop decides in onDrop whether the dropped data
    // can be used.
    Column(Modifier.fillMaxSize().background(BB.background).dragAndDropTarget({ true }, drop)) {
        Toolbar(state)
        Banners(state)
        // The weight gives this row the height that is left after the toolbar, the banners and the
        // 200 dp machine panel.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Sidebar(state)
            // Design mode adds the tool strip beside the sidebar and the design bar above the
            // canvas.
            if (state.designMode) DesignToolStrip(state)
            Column(Modifier.weight(1f).fillMaxHeight()) {
                if (state.designMode) DesignBar(state)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    tourStop(state, TourStop.CANVAS) { BedCanvas(state, Modifier.fillMaxSize()) }
                    // The floating variant is drawn over the canvas at the top centre, inside the
                    // canvas box.
                    if (state.floatsDesignBar) {
                        Box(Modifier.align(Alignment.TopCenter).padding(12.dp)) { DesignBar(state, floating = true) }
                    }
                    // The trace progress overlay sits over the bottom edge of the canvas.
                    TraceProgress(state, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
                }
            }
            // The inspector has a fixed width of 320 dp; the canvas column takes the width that
            // remains.
            tourStop(state, TourStop.INSPECTOR) { Inspector(state, Modifier.width(320.dp).fillMaxHeight()) }
        }
        MachinePanel(state, Modifier.fillMaxWidth().height(200.dp))
    }
    // Dialogs are composed outside the Column, so they do not take part in its layout.
    Dialogs(state)
    CropPhotoDialog(state)
    if (state.showAimCalibration) AimCalibrationDialog(state)
}

/** Opens the files dropped on the window. */
private class FileDrop(private val state: AppState) : DragAndDropTarget {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // Only a list of files is accepted. Any other drag data returns false and nothing is
        // opened.
        val files = (event.dragData() as? DragData.FilesList)?.readFiles() ?: return false
        // Each entry is a URI string, turned into a File through URI. The files are opened one
        // after another, in the order they were dropped.
        files.map { File(URI(it)) }.forEach(state::openAny)
        return true
    }
}

@Composable
private fun Toolbar(state: AppState) {
    Row(
        Modifier.fillMaxWidth().background(BB.panel).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The connection state is read once, so the button and the status text below agree on the
        // same value.
        val connection = state.connectionState
        tourStop(state, TourStop.CONNECT) {
            // When connected, the button offers Disconnect. Otherwise it offers Connect, which is
            // disabled while a search is running so a second search cannot start.
            if (connection == ConnectionState.Connected) {
                OutlinedButton(onClick = { state.disconnect() }, contentPadding = compactPadding) { Text("Disconnect") }
            } else {
                Button(
                    onClick = { state.connect() }, enabled = connection != ConnectionState.Searching,
                    colors = emberButtonColors(), contentPadding = compactPadding,
                ) { Text("Connect") }
            }
        }
        // The when covers every ConnectionState. A failure shows its reason, connected shows the
        // profile's name, and disconnected shows no text at all.
        val status = when (connection) {
            ConnectionState.Searching -> "Looking for your laser…"
            ConnectionState.Connected -> state.profile.displayName
            is ConnectionState.Failed -> connection.reason
            ConnectionState.Disconnected -> null
        }
        status?.let {
            // The status text is capped at 320 dp and two lines and ends in an ellipsis. A failure
            // is drawn in the stop colour.
            Text(
                it, Modifier.widthIn(max = 320.dp), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = if (connection is ConnectionState.Failed) BB.stop else BB.secondary,
            )
        }
        // Toggling designMode adds or removes the design strip and the design bar in MainContent.
        FilterChip(selected = state.designMode, onClick = { state.designMode = !state.designMode }, label = { Text("Design") })
        tourStop(state, TourStop.ADD) { AddButton(state) }
        tourStop(state, TourStop.FIT) {
            OutlinedButton(onClick = { state.showFitToMaterial = true }, contentPadding = compactPadding) { Text("Fit to material") }
        }
        // The weighted spacer pushes the job controls to the right edge of the toolbar.
        Spacer(Modifier.weight(1f))
        // A click that only brings the window forward starts, pauses and stops nothing.
        val idle = !state.isBusy
        Row(verticalAlignment = Alignment.CenterVertically) {
            tourStop(state, TourStop.FRAME) {
                // Frame, Test run and Burn are all disabled while state.isBusy is true.
                OutlinedButton(onClick = { if (!FrontClick.justNow) state.frameButton() }, enabled = idle, contentPadding = compactPadding) {
                    Text("Frame")
                }
            }
            tourStop(state, TourStop.FAINT_FRAME) { FrameOptions(state) }
        }
        // The test run calls startJob directly with laserOff = true, so it skips the start
        // checklist that Burn goes through.
        OutlinedButton(onClick = { if (!FrontClick.justNow) state.startJob(laserOff = true) }, enabled = idle, contentPadding = compactPadding) {
            Text("Test run (laser off)")
        }
        tourStop(state, TourStop.BURN) {
            // Burn goes through burn(), which may open the start checklist before anything is
            // sent.
            Button(onClick = { if (!FrontClick.justNow) burn(state) }, enabled = idle, colors = emberButtonColors(), contentPadding = compactPadding) {
                Text("Burn")
            }
        }
        // Pause is enabled only while a job is Running, and Resume only while it is Paused.
        // Running is matched by type, Paused by equality.
        OutlinedButton(
            onClick = { if (!FrontClick.justNow) state.pause() }, enabled = state.jobState is JobState.Running,
            contentPadding = compactPadding,
        ) { Text("Pause") }
        OutlinedButton(
            onClick = { if (!FrontClick.justNow) state.resume() }, enabled = state.jobState == JobState.Paused,
            contentPadding = compactPadding,
        ) { Text("Resume") }
        // Stop is never disabled, even when nothing is running, but it still ignores a click that
        // only brought the window forward.
        Button(
            onClick = { if (!FrontClick.justNow) state.stop() },
            colors = ButtonDefaults.buttonColors(containerColor = BB.stop, contentColor = BB.onEmber),
            contentPadding = compactPadding,
        ) { Text("Stop") }
    }
}

/** Burn, or Continue burn when [continuing], goes through the start checklist unless it was switched off. */
internal fun burn(state: AppState, continuing: Boolean = false) {
    // With the checklist switched off, homing and the burn start at once.
    if (state.skipBurnChecklist) {
        state.homeThenBurn(continuing)
    } else {
        // The burn itself is not started here; continuing is kept in state because the checklist
        // opens as a dialog.
        state.checklistContinues = continuing
        state.showStartChecklist = true
    }
}

/** The small arrow on the Frame button: the faint-line framing and its settings. */
@Composable
private fun FrameOptions(state: AppState) {
    // Each FrameOptions instance keeps its own open flag, and the flag starts closed.
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, Modifier.size(28.dp)) { Icon(Icons.Default.ArrowDropDown, "Frame options") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Disabled while busy. The menu closes before the faint framing starts.
            DropdownMenuItem(
                text = { Text("Frame with a faint laser line") }, enabled = !state.isBusy,
                onClick = { open = false; state.faintFrame() },
            )
            HorizontalDivider(color = BB.line)
            Text("Faint line brightness", Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = BB.secondary, fontSize = 12.sp)
            // The brightness items leave the menu open, so several values can be tried one after
            // another. The check mark uses exact Double equality, so it appears only when
            // faintPower equals one of the listed values.
            for (p in FAINT_POWERS) {
                DropdownMenuItem(
                    text = { Text(percent(p)) },
                    leadingIcon = { if (state.faintPower == p) Icon(Icons.Default.Check, null) },
                    onClick = { state.setFaintPowerPercent(p) },
                )
            }
            HorizontalDivider(color = BB.line)
            // This toggle also leaves the menu open and shows a check while alwaysFaintFrame is
            // set.
            DropdownMenuItem(
                text = { Text("Frame button uses the faint line") },
                leadingIcon = { if (state.alwaysFaintFrame) Icon(Icons.Default.Check, null) },
                onClick = { state.setAlwaysFaint(!state.alwaysFaintFrame) },
            )
            // Closes the menu and opens the aim calibration dialog, which MainContent shows while
            // showAimCalibration is true.
            DropdownMenuItem(text = { Text("Line up the beam…") }, onClick = { open = false; state.showAimCalibration = true })
        }
    }
}

/**
 * Appends a percent sign to fmt's rendering of the number. The values are already percentages and
 * are not scaled.
 */
private fun percent(p: Double): String = fmt(p) + "%"

@Composable
private fun AddButton(state: AppState) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, contentPadding = compactPadding) { Text("Add") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for ((title, action) in addItems(state)) {
                // Every item closes the menu first and then runs its action.
                DropdownMenuItem(text = { Text(title) }, onClick = { open = false; action() })
            }
        }
    }
}

/** What Add offers, in the toolbar and in the Add menu. */
private fun addItems(state: AppState): List<Pair<String, () -> Unit>> = listOf(
    "Picture, SVG or design…" to { openFile(state) },
    "Text…" to { state.showAddText = true },
    "Pen" to { state.startPen() },
    "Rectangle" to { state.addShape(false) },
    "Circle" to { state.addShape(true) },
    "VelneZo mascot" to { state.addMascot() },
    "Test card" to { state.insertTestCard() },
    "Material test…" to { state.showMaterialTest = true },
    "Fit to material…" to { state.showFitToMaterial = true },
)

/**
 * The open file's name without its extension, or Untitled when no file is open. Example:
 * coaster.svg gives coaster, which becomes the suggested name coaster.gcode when exporting G-code.
 */
private fun baseName(state: AppState): String = state.file?.nameWithoutExtension ?: "Untitled"

private fun openFile(state: AppState) {
    // The chooser offers AppState.openableTypes. A cancel returns null, and then nothing is
    // opened.
    FileChooser.choose(false, null, AppState.openableTypes)?.let(state::openAny)
}

/** Saves to the open file, or to one picked in the chooser; true once saved. */
internal fun saveFile(state: AppState): Boolean {
    // Asked before the chooser, so a free user isn't sent to pick a file first.
    if (!state.requirePro(AppState.SAVE_IS_PRO)) return false
    // An open file is saved again without asking. Otherwise the chooser suggests the base name
    // with the design extension, and FileChooser appends that extension if it was not typed. A
    // cancel returns false.
    val to = state.file
        ?: FileChooser.choose(true, baseName(state) + "." + AppState.DESIGN_EXTENSION, listOf(AppState.DESIGN_EXTENSION))
        ?: return false
    // The result is whatever state.save reports.
    return state.save(to)
}

private fun exportSvg(state: AppState, selectedOnly: Boolean) {
    // The requirePro check comes before the chooser, as in saveFile, so a refused user never picks
    // a file.
    if (!state.requirePro(AppState.EXPORT_SVG_IS_PRO)) return
    val to = FileChooser.choose(true, baseName(state) + ".svg", listOf("svg")) ?: return
    // selectedOnly is passed through unchanged: false exports everything, true exports only the
    // selection.
    state.exportSVG(to, selectedOnly)
}

private fun exportGCode(state: AppState) {
    if (!state.requirePro(AppState.EXPORT_GCODE_IS_PRO)) return
    // The suggested name is the base name with .gcode, and a cancel ends the export with nothing
    // written.
    val to = FileChooser.choose(true, baseName(state) + ".gcode", listOf("gcode")) ?: return
    state.exportGCode(to)
}

@Composable
private fun FrameWindowScope.AppMenuBar(state: AppState, exit: ExitApplicationAction) {
    // The menu bar belongs to the window scope. It reads AppState on every recomposition, so the
    // enabled and checked flags follow the state.
    MenuBar {
        Menu("File") {
            // New goes through requestClear, so the design is not cleared directly from the menu.
            Item("New", onClick = { state.requestClear() })
            Item("Open…", onClick = { openFile(state) })
            Item("Save", onClick = { saveFile(state) })
            Separator()
            Item("Export SVG…", onClick = { exportSvg(state, false) })
            // This item is enabled only while at least one item is selected.
            Item("Export Selection as SVG…", enabled = state.selectedIDs.isNotEmpty(), onClick = { exportSvg(state, true) })
            Item("Export G-code…", onClick = { exportGCode(state) })
            Separator()
            // Quit shares quit() with the window's close button, so both check for unsaved
            // changes.
            Item("Quit", onClick = { quit(state, exit) })
        }
        Menu("Edit") {
            // Only Undo and Group have Ctrl shortcuts here. Redo and Ungroup are reached from the
            // menu only.
            Item("Undo", enabled = state.canUndo, shortcut = KeyShortcut(Key.Z, ctrl = true), onClick = { state.undo() })
            Item("Redo", enabled = state.canRedo, onClick = { state.redo() })
            Separator()
            Item("Group", enabled = state.canGroup, shortcut = KeyShortcut(Key.G, ctrl = true), onClick = { state.groupSelection() })
            Item("Ungroup", enabled = state.canUngroup, onClick = { state.ungroupSelection() })
            Separator()
            // The checkbox shows sheetsEnabled and passes the new value to state.sheetsEnabled.
            CheckboxItem("Sheets", state.sheetsEnabled, onCheckedChange = { state.sheetsEnabled(it) })
        }
        Menu("Add") {
            // The same addItems list as the toolbar's Add button, so the two stay in step.
            for ((title, action) in addItems(state)) Item(title, onClick = action)
            Separator()
            Menu("Art") {
                // One item for each design in ArtLibrary.designs, in the library's order.
                for (design in ArtLibrary.designs) Item(design.name, onClick = { state.addArt(design) })
            }
            Menu("Puzzle") {
                // One item for each count in PUZZLE_PIECES, passed to makePuzzle as the number of
                // pieces.
                for (n in PUZZLE_PIECES) Item("$n pieces", onClick = { state.makePuzzle(n) })
            }
        }
        Menu("Projects") {
            // One item for each project in StarterProjects.available, inserted through
            // insertProject.
            for (project in StarterProjects.available) Item(project.name, onClick = { state.insertProject(project) })
        }
        Menu("Shape") {
            // Each shape operation is enabled by its own can flag from AppState.
            Item("Weld", enabled = state.canWeld, onClick = { state.weldSelection() })
            Item("Subtract", enabled = state.canSubtract, onClick = { state.subtractSelection() })
            Item("Intersect", enabled = state.canIntersect, onClick = { state.intersectSelection() })
            Item("Break apart", enabled = state.canBreakApart, onClick = { state.breakApartSelection() })
            Item("Simplify", enabled = state.canSimplify, onClick = { state.simplifySelection() })
            Separator()
            // Editing points needs a selected item, so this is disabled when selectedItem is null.
            Item("Edit points", enabled = state.selectedItem != null, onClick = { state.startEditingPoints() })
        }
        Menu("Frame") {
            Menu("Framing speed") {
                for ((title, feed) in FRAMING_SPEEDS) {
                    // The radio selection compares frameSpeed with each feed exactly, so a
                    // frameSpeed of 0.0 marks Fast.
                    RadioButtonItem(title, selected = state.frameSpeed == feed, onClick = { state.setFrameSpeedFeed(feed) })
                }
            }
            // The same faint framing as the Frame button's arrow menu, disabled while busy.
            Item("Frame with a faint laser line", enabled = !state.isBusy, onClick = { state.faintFrame() })
            Menu("Faint line brightness") {
                for (p in FAINT_POWERS) {
                    // The same brightness choices as the arrow menu, shown as radio items.
                    RadioButtonItem(percent(p), selected = state.faintPower == p, onClick = { state.setFaintPowerPercent(p) })
                }
            }
            CheckboxItem("Frame button uses the faint line", state.alwaysFaintFrame, onCheckedChange = { state.setAlwaysFaint(it) })
            Separator()
            Item("Line up the beam…", onClick = { state.showAimCalibration = true })
        }
        Menu("Laser") {
            Item("My Laser…", onClick = { state.openAddMyLaser() })
            // laserWattsChoices returns null when the profile has no module choices. Then the
            // submenu is disabled, and orEmpty leaves it without items.
            val modules = MachineProfile.laserWattsChoices(state.profile.id)
            Menu("Laser module", enabled = modules != null) {
                for (w in modules.orEmpty()) {
                    RadioButtonItem(MachineProfile.moduleLabel(w), selected = state.laserWatts == w, onClick = { state.chooseLaserWatts(w) })
                }
            }
            Menu("Z axis controls") {
                // One radio item for each ZAxisMode entry, selected when it matches zAxisMode.
                for (mode in ZAxisMode.entries) {
                    RadioButtonItem(mode.label, selected = state.zAxisMode == mode, onClick = { state.zAxisMode(mode) })
                }
            }
            Separator()
            CheckboxItem("Call out when a burn ends", state.burnShout, onCheckedChange = { state.burnShout(it) })
            CheckboxItem("Share Anonymous Laser Info", state.shareLaserInfo, onCheckedChange = { state.shareLaserInfo(it) })
            // The checkbox shows the inverse of skipBurnChecklist, and the new value is inverted
            // again before it is stored.
            CheckboxItem("Safety checklist before every burn", !state.skipBurnChecklist, onCheckedChange = { state.skipChecklist(!it) })
        }
        Menu("Help") {
            // Disabled while an update check is already running, so two checks cannot overlap.
            Item("Check for Updates", enabled = !state.updates.checking, onClick = { state.updates.check(true) })
            CheckboxItem("Check for updates automatically", state.updates.automatic, onCheckedChange = { state.updates.autoCheck(it) })
            Separator()
            // Sets whatsNew to the latest notes for the current version, unlike launch, which uses
            // WhatsNew.pending.
            Item("What's New", onClick = { state.whatsNew = WhatsNew.latest(state.updates.current) })
            // Restarts the tour on demand, the same call main makes on a first run.
            Item("Tour", onClick = { state.startTour() })
        }
    }
}
