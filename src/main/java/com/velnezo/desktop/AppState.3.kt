package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.Document
import com.velnezo.core.GrblConnection
import com.velnezo.core.GrblSettings
import com.velnezo.core.GrblStatus
import com.velnezo.core.LaserReport
import com.velnezo.core.MachineProfile
import java.io.File
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
@Suppress("AutoboxingStateCreation")
class AppState {

    // ── selection ──────────────────────────────────────────────────────────
    // `selection` is the primary (the edit target); `extraSelection` holds the
    // other selected items.
    private var primarySelection by mutableStateOf<String?>(null)
    var selection: String?
        get() = primarySelection
        set(v) { primarySelection = v; extraSelection = emptySet()
                 if (editingPointsID != v) editingPointsID = null }
    // The selected items other than the primary.
    var extraSelection by mutableStateOf(emptySet<String>())

    // Replace the whole selection set. The primary is kept when it is in [ids];
    // otherwise the topmost selected item becomes the primary.
    fun setSelection(ids: Set<String>, primary: String?) {
        // The given primary is kept only if it is in ids. Otherwise the primary is the last
        // matching entry in document.items, which is the topmost one. Empty ids leave no primary.
        val p = primary?.takeIf { it in ids } ?: document.items.lastOrNull { it.id in ids }?.id
        primarySelection = p
        // The primary is never repeated in extraSelection. For ids {a, b} with primary b,
        // extraSelection is {a}.
        extraSelection = ids - setOfNotNull(p)
        // Point editing ends whenever the primary moves to another item.
        if (editingPointsID != p) editingPointsID = null
    }

    // null = untitled buffer
    var file by mutableStateOf<File?>(null)

    // ── undo ───────────────────────────────────────────────────────────────
    private val undoStack = ArrayDeque<Document>()
    private val redoStack = ArrayDeque<Document>()
    private var lastUndoRecord = 0L
    // True while undo()/redo() is swapping a snapshot in.
    private var applyingUndo = false

    fun undo() {
        // With an empty undo stack this does nothing and leaves both stacks as they are.
        val prev = undoStack.removeLastOrNull() ?: return
        // applyingUndo is set only around the document swap and is cleared right after it.
        applyingUndo = true
        // The current document goes onto the redo stack before it is replaced, so redo can bring
        // it back.
        redoStack.addLast(document)
        document = prev
        applyingUndo = false
        lastUndoRecord = 0L
        setCanUndo(undoStack.isNotEmpty()); setCanRedo(redoStack.isNotEmpty())
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        applyingUndo = true
        undoStack.addLast(document)
        document = next
        applyingUndo = false
        lastUndoRecord = 0L
        setCanUndo(undoStack.isNotEmpty()); setCanRedo(redoStack.isNotEmpty())
    }

    // ── laser ──────────────────────────────────────────────────────────────
    var laserWatts by mutableStateOf(5.5)
        private set

    // ── machine profile ────────────────────────────────────────────────────
    var profile by mutableStateOf(MachineProfile.Standard)
    var askLaserWatts   by mutableStateOf(true)

    // ── serial connection ──────────────────────────────────────────────────
    var connectionState by mutableStateOf(ConnectionState.Disconnected)
    var portPath        by mutableStateOf<String?>(null)
    var status          by mutableStateOf<GrblStatus?>(null)
    var setupWarnings by mutableStateOf(emptyList<GrblSettings.SetupProblem>())

    var homedThisSession by mutableStateOf(false)

    // The controller's alarm message — null when there is none.
    var alarmMessage by mutableStateOf<String?>(null)

    var recognised by mutableStateOf(false)

    val laserCheck = LaserCheck.forSource(BuildConfig.UPDATE_SOURCE)

    val updates = UpdateBrain.forSource(BuildConfig.UPDATE_SOURCE).updates

    var whatsNew by mutableStateOf<List<String>?>(null)

    // The AlternativeTo URL to offer the user; null while there is nothing to show.
    var alternativeToUrl by mutableStateOf<String?>(null)
    private var alternativeToAsked = false

    // Looks up the AlternativeTo URL when the prompt is due, at most once per process.
    private fun maybeAskAlternativeTo() {
        if (alternativeToAsked || !AlternativeTo.due(prefs)) return
        // The flag is set before the fetch starts, so calls made while the lookup runs never
        // launch a second one.
        alternativeToAsked = true
        scope.launch {
            // If no URL is found, nothing is shown and the prompt is not marked as shown.
            val link = withContext(Dispatchers.IO) { fetchAlternativeToUrl() }
                ?: return@launch
            // Wait a moment, and only show the prompt while no job is running.
            delay(2500)
            if (jobState != JobState.Idle) return@launch
            // The prompt is recorded as shown only when the URL is actually offered.
            AlternativeTo.markShown(prefs)
            alternativeToUrl = link
        }
    }

    // ── "Show my laser" ────────────────────────────────────────────────────
    var showMyLaser     by mutableStateOf(false)

    // Whether the "Add your laser" banner has been dismissed.
    var hideAddLaserBanner by mutableStateOf(false)

    var chosenLaserID by mutableStateOf<String?>(null)
        private set

    val chosenLaser: MachineProfile? get() = chosenLaserID?.let { MachineProfile.pickable(it) }

    // The connected controller's last settings, or null.
    internal var laserSettings by mutableStateOf<GrblSettings?>(null)

    var shareLaserInfo  by mutableStateOf(false); private set

    var burnShout       by mutableStateOf(false); private set
    fun burnShout(on: Boolean) { burnShout = on; prefs.putBoolean("burnShout", on) }

    // Persist the laser-sharing opt-in.
    fun shareLaserInfo(on: Boolean) { shareLaserInfo = on; LaserReporter.setEnabled(prefs, on) }

    // Sends a laser report. [detail] is an optional free-text note.
    fun reportLaser(event: LaserReport.Event, detail: String? = null) {
        // An empty map is sent when no controller settings have been read.
        val fp = laserSettings?.raw ?: emptyMap()
        LaserReporter.send(
            prefs,
            LaserReport(event, laserBuildInfo, fp, profile.id,
                claims = !recognised && chosenLaser != null, laserWatts = profile.laserWatts,
                port = if (connection?.isNetwork() == true) "wifi" else "usb", detail = detail),
        )
    }

    // Build info sent with laser reports.
    var laserBuildInfo: String? = null

    // The live controller connection; null when not connected.
    var connection: GrblConnection? = null

}
