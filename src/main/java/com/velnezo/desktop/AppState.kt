package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.ArtLibrary
import com.velnezo.core.Document
import com.velnezo.core.DocumentJson
import com.velnezo.core.FreeArt
import com.velnezo.core.GCodeGenerator
import com.velnezo.core.GrayBitmap
import com.velnezo.core.GrblCodes
import com.velnezo.core.GrblConnection
import com.velnezo.core.GrblEvent
import com.velnezo.core.GrblSettings
import com.velnezo.core.GrblStatus
import com.velnezo.core.ImageAdjustments
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.JobResume
import com.velnezo.core.LaserReport
import com.velnezo.core.Layer
import com.velnezo.core.LayerMode
import com.velnezo.core.MachineDetector
import com.velnezo.core.MachineProfile
import com.velnezo.core.MaterialPreset
import com.velnezo.core.MaterialTest
import com.velnezo.core.OnboardJob
import com.velnezo.core.NodeRef
import com.velnezo.core.PenPath
import com.velnezo.core.Point2
import com.velnezo.core.Polyline
import com.velnezo.core.Puzzle
import com.velnezo.core.Rect
import com.velnezo.core.SVGImporter
import com.velnezo.core.Shapes
import com.velnezo.core.Sheets
import com.velnezo.core.StarterProjects
import com.velnezo.core.SvgExporter
import com.velnezo.core.TestCard
import com.velnezo.core.TextPath
import com.velnezo.core.TextStyle
import com.velnezo.core.Trace
import com.velnezo.core.VectorPath
import com.velnezo.core.ZAxisMode
import com.velnezo.core.ZFocus
import com.velnezo.core.cropped
import com.velnezo.core.newId
import com.velnezo.core.relinkingText
import com.velnezo.desktop.platform.AwtImaging
import com.velnezo.desktop.platform.AwtShapeOps
import com.velnezo.desktop.platform.AwtTextShaper
import com.velnezo.desktop.platform.BackgroundRemoval
import com.velnezo.desktop.platform.SerialTransport
import com.velnezo.desktop.ui.TourStop
import java.io.File
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.prefs.Preferences
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Pure helpers shared by the app shell.

internal const val OUTLINE_LAYER = "Outline"

internal const val GUIDE_LAYER = "Guide"

internal const val MAX_EDITABLE_POINTS = 20_000

/**
 * If hi < lo the upper bound becomes lo, so the result is lo.
 */
internal fun clamp(v: Double, lo: Double, hi: Double): Double =
    min(max(v, lo), maxOf(lo, hi))

internal fun formatDuration(seconds: Double): String {
    // Truncates toward zero; 3725.9 gives "1 h 2 min".
    val s = seconds.toInt()
    return when {
        s >= 3600 -> "${s / 3600} h ${s % 3600 / 60} min"
        s >= 60 -> "${s / 60} min ${s % 60} s"
        else -> "$s s"
    }
}

/**
 * App-wide state of the desktop app.
 *
 * Observable app state: the UI reads it and redraws when it changes. Choices
 * about this machine (laser, laser watts, checklist) are remembered in [prefs].
 */
@Suppress("AutoboxingStateCreation")
class AppState(val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)) {

    /**
     * The velnezo.prefsNode system property, when set, moves every stored setting to that node
     * under the user root. Without it, the fixed default node is used.
     */
    val prefs = System.getProperty("velnezo.prefsNode")?.let { Preferences.userRoot().node(it) } ?: Preferences.userRoot().node("com/velnezo/desktop")

    // Undo/redo: snapshots of the document. A continuous canvas gesture (a drag,
    // a scroll-zoom) is ONE undoable step — changes arriving within ~600 ms of the
    // last undo record coalesce into it.
    private val undoStack = ArrayDeque<Document>()
    private val redoStack = ArrayDeque<Document>()
    private var lastUndoRecord = 0L
    private var applyingUndo = false

    private var _document by mutableStateOf(Document())

    var document: Document
        get() = _document
        set(value) {
            // Words follow their shapes: moving or resizing a shape drags the words
            // on it along.
            val aligned = textFollowingShapes(value) ?: value
            // The comparison is against the aligned document, not the value passed in. An
            // assignment that text-following turns back into the current document records nothing.
            val old = _document
            // Assigning an equal document is a no-op. It takes no undo snapshot, does not restart
            // the coalescing window and leaves canUndo and canRedo as they are.
            if (old != aligned) {
                _document = aligned
                // While an undo or redo restores a snapshot, nothing is recorded, so the restore
                // does not push itself back onto the stack.
                if (!applyingUndo) {
                    val now = System.currentTimeMillis()
                    // A snapshot is taken only when more than 600 ms have passed since the last
                    // change. Changes at 0, 400 and 900 ms yield one snapshot, holding the
                    // document from before the 0 ms change.
                    if (now - lastUndoRecord > 600) {
                        // The stack holds the document as it was before the change, which is what
                        // undo returns to.
                        undoStack.addLast(old)
                        // At most 100 steps are kept, and the oldest is dropped first.
                        if (undoStack.size > 100) undoStack.removeFirst()
                        // The redo stack is cleared only when a new step is recorded. A change
                        // folded into the current step leaves it as it is.
                        redoStack.clear()
                    }
                    // The clock restarts on every recorded change, even one folded into the
                    // current step. A drag that keeps changing the document at least every 600 ms
                    // stays a single step however long it lasts.
                    lastUndoRecord = now
                }
                canUndo = undoStack.isNotEmpty(); canRedo = redoStack.isNotEmpty()
            }
        }

    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set

    private var primarySelection by mutableStateOf<String?>(null)

    /** Extra selected shapes beyond the primary selection. */
    var extraSelection by mutableStateOf<Set<String>>(emptySet())

    var file by mutableStateOf<File?>(null)

    // Burn / machine config
    var laserWatts by mutableStateOf(prefs.getDouble("laserWatts", 7.0))
        private set
    /**
     * Properties are initialised in declaration order, so laserWatts is already read from prefs
     * when this profile is built.
     */
    var profile by mutableStateOf(MachineProfile.artilumeT1.withLaser(laserWatts))
        internal set
    /** True while the laser-power prompt is open. */
    var askLaserWatts by mutableStateOf(false)

    // Connection
    var connectionState by mutableStateOf<ConnectionState>(ConnectionState.Disconnected)
        private set
    var portPath by mutableStateOf<String?>(null)
    var status by mutableStateOf<GrblStatus?>(null)
    var homedThisSession by mutableStateOf(false)

    /** Alarm message from the machine, or null. */
    var alarmMessage by mutableStateOf<String?>(null)
    var setupWarnings by mutableStateOf(emptyList<GrblSettings.SetupProblem>())

    // Hardware knowledge & laser check
    var recognised by mutableStateOf(false)
    val laserCheck = LaserCheck(prefs)
    val updates = Updates(prefs, scope)
    var whatsNew by mutableStateOf<List<String>?>(null)
    /** Page to offer on alternativeto.net, or null. */
    var alternativeToUrl by mutableStateOf<String?>(null)
    private var alternativeToAsked = false

    /** Shows the My laser drawer. */
    var showMyLaser by mutableStateOf(false)
    var hideAddLaserBanner by mutableStateOf(false)
    var chosenLaserID by mutableStateOf<String?>(prefs.get("chosenLaser", null))   // user-chosen
    // The connected controller's last settings, or null.
    internal var laserSettings by mutableStateOf<GrblSettings?>(null)

    var shareLaserInfo by mutableStateOf(LaserReporter.enabled(prefs))

    // Advanced burn preferences, remembered between launches.
    var burnShout by mutableStateOf(prefs.getBoolean(BURN_SHOUT_KEY, true))
    var sheetsEnabled by mutableStateOf(prefs.getBoolean("sheetsEnabled", false))

    private var laserBuildInfo: String? = null

    var connection: GrblConnection? = null
    var infraredWarned = false
    var confirmInfrared by mutableStateOf<(() -> Unit)?>(null)

    // Job
    private var jobStateValue by mutableStateOf<JobState>(JobState.Idle)

    /** Never nap into a burn we can see happening. */
    var jobState: JobState
        get() = jobStateValue
        set(v) {
            jobStateValue = v
            // Keeps the machine awake while a job is running or paused, and releases it for any
            // other state.
            KeepAwake.hold(v is JobState.Running || v is JobState.Paused)
        }
    /** When the running burn started, and the job's estimated duration. */
    var jobStarted by mutableStateOf<Long?>(null)
    var jobEstimate: Double by mutableStateOf(0.0); private set
    var lastError by mutableStateOf<String?>(null)

    val console = mutableStateListOf<ConsoleLine>()
    /** Shows the checklist before a burn starts. */
    var showStartChecklist by mutableStateOf(false)
    /** Remembered "don't show again" for the burn checklist. */
    var skipBurnChecklist by mutableStateOf(prefs.getBoolean("skipBurnChecklist", false))
    /** Show the on-canvas burn preview. */
    var showBurnPreview by mutableStateOf(true)
    var showDisconnectedAlert by mutableStateOf(false)
    var showNotConnectedAlert by mutableStateOf(false)
    /** "Clear design?" confirmation dialog. */
    var askClear by mutableStateOf(false)
    /** Tour stop being highlighted, or null. */
    var tourStop by mutableStateOf<TourStop?>(null)
    var showFitToMaterial by mutableStateOf(false)
    /** Pack pieces onto the material. */
    var showPackPieces by mutableStateOf(false)
    var startPackFilling = false
    var showMaterialTest by mutableStateOf(false)
    /** Shows the add-text dialog. */
    var showAddText by mutableStateOf(false)

    private var jobTask: Job? = null

    var homing by mutableStateOf(false)

    val pro = ProState(prefs)
    var paywallReason by mutableStateOf<String?>(null)
    var showPaywall by mutableStateOf(false)
    var trialReminder by mutableStateOf<String?>(null)

    var material by mutableStateOf<String?>(prefs.get("material", null))
        private set
    var myMaterials by mutableStateOf(loadSavedMaterials(prefs))

    /**
     * This init block runs before every property declared below it is initialised. applyMaterial
     * must only use state declared above this point.
     */
    init {
        // Applying the starting material is not an undoable change.
        applyMaterial()
        // applyMaterial may change the document through the undo-recording setter. Clearing here
        // keeps the starting state from being undoable. The redo stack is still empty at this
        // point.
        undoStack.clear()
        canUndo = false
        InstallCount.sendOnce(prefs)
    }

    var penPoints by mutableStateOf<List<Point2>?>(null)
    var penSmooth by mutableStateOf(prefs.getBoolean("penSmooth", true))
    var stencilWidth by mutableStateOf(prefs.getDouble("stencilWidth", 1.5))
    var stencilPerHole by mutableStateOf(prefs.getInt("stencilPerHole", 2))
    internal var lastStencil: Pair<List<JobItem>, List<JobItem>>? = null

    private var editingPoints by mutableStateOf<String?>(null)

    /** Item whose nodes are being edited; switching items clears the node selection. */
    var editingPointsID: String?
        get() = editingPoints
        set(v) {
            // Setting the same item again keeps the current node selection.
            if (v != editingPoints) {
                selectedNodes = emptySet()
                selectedSegment = null
                editHover = null
            }
            editingPoints = v
        }

    var selectedNodes by mutableStateOf<Set<NodeRef>>(emptySet())

    var selectedSegment by mutableStateOf<SegmentRef?>(null)

    var editHover: Point2? = null

    var editCache: Pair<JobItem, List<VectorPath>>? = null

    var pointReach = 0.0

    /** Selected sheet filter, or null for none. */
    var sheetFilter by mutableStateOf<Int?>(null)

    /** Current sheet issues. */
    var sheetIssues by mutableStateOf<List<Sheets.Issue>>(emptyList())

    /** Whether design mode is on; [designMode] also saves it to the preferences. */
    private var designOn by mutableStateOf(prefs.getBoolean("designMode", false))
    var designMode: Boolean
        get() = designOn
        set(v) { designOn = v; prefs.putBoolean("designMode", v) }

    private val photoEdits = mutableMapOf<String, PhotoEdits>()
    var removingBackground by mutableStateOf<String?>(null)
    var croppingPhotoID by mutableStateOf<String?>(null)
    var enhancingPhoto by mutableStateOf<String?>(null)
    val traceJobs = mutableStateListOf<TraceJob>()
    private var nextTraceId = 0L
    /** Whether the last fit placed the material rotated by 90 degrees. */
    var fitTurnedMaterial = false
        private set
    private val MATERIAL_GUIDE = "Material"

    var pendingDesignFile by mutableStateOf<File?>(null)
    var savedDocument by mutableStateOf<Document?>(null)
    var askQuit by mutableStateOf(false)

    val burnPreviews = mutableStateMapOf<String, GrayBitmap>()
    private val previewsInFlight = mutableSetOf<String>()

    var showAimCalibration by mutableStateOf(false)
    var aimMarkAt by mutableStateOf<Pair<Double, Double>?>(null)
    /**
     * The offset is stored as two separate doubles and defaults to (0, 0).
     */
    var aimOffset by mutableStateOf(prefs.getDouble("aimOffsetX", 0.0) to prefs.getDouble("aimOffsetY", 0.0))
    var showFocusGuide by mutableStateOf(false)
    var faintPower by mutableStateOf(prefs.getDouble("faintPower", 0.25))
    var frameSpeed by mutableStateOf(prefs.getDouble("frameSpeed", 0.0))
    var alwaysFaintFrame by mutableStateOf(prefs.getBoolean("alwaysFaintFrame", false))
    var skipFaintWarning by mutableStateOf(prefs.getBoolean("skipFaintWarning", false))
    private var faintFrameWarned = false
    /** Pending laser-on confirmation: the message and the action to run once confirmed. */
    var confirmLaserOn by mutableStateOf<Pair<String, () -> Unit>?>(null)

    /** How the Z axis is driven at the start of a burn — persisted. */
    var zAxisMode by mutableStateOf(ZAxisMode.of(prefs.get("zAxisMode", null)))

    val journal = JobJournal()
    /**
     * Any interrupted job is read from the journal once, when the state is constructed.
     */
    var interrupted by mutableStateOf(journal.load())
    var checklistContinues by mutableStateOf(false)
    private var stoppedByUser = false
    private var pausedProgress: JobState? = null

    // ── selection ──────────────────────────────────────────────────────────
    // `selection` is the primary (the edit target); `extraSelection` holds the
    // other selected items.
    var selection: String?
        get() = primarySelection
        set(v) { primarySelection = v; extraSelection = emptySet()
                 if (editingPointsID != v) editingPointsID = null }

    // Replace the whole selection set. The primary is kept when it is in [ids];
    // otherwise the topmost selected item becomes the primary.
    fun setSelection(ids: Set<String>, primary: String? = null) {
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

    // ── undo ───────────────────────────────────────────────────────────────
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
        canUndo = undoStack.isNotEmpty(); canRedo = redoStack.isNotEmpty()
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        applyingUndo = true
        undoStack.addLast(document)
        document = next
        applyingUndo = false
        lastUndoRecord = 0L
        canUndo = undoStack.isNotEmpty(); canRedo = redoStack.isNotEmpty()
    }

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

    val chosenLaser: MachineProfile? get() = chosenLaserID?.let { MachineProfile.pickable(it) ?: laserCheck.known.firstOrNull { k -> k.slug == it }?.profile }

    fun burnShout(on: Boolean) { burnShout = on; prefs.putBoolean(BURN_SHOUT_KEY, on) }

    // Persist the Sheets panel switch.
    fun sheetsEnabled(on: Boolean) { sheetsEnabled = on; prefs.putBoolean("sheetsEnabled", on) }

    // Persist the laser-sharing opt-in.
    fun shareLaserInfo(on: Boolean) { shareLaserInfo = on; LaserReporter.setEnabled(prefs, on) }

    // Sends a laser report. [detail] is an optional free-text note.
    fun reportLaser(event: LaserReport.Event, detail: String? = null) {
        // An empty map is sent when no controller settings have been read.
        val fp = laserSettings?.raw ?: emptyMap()
        LaserReporter.send(
            prefs,
            LaserReport(event, laserBuildInfo, fp, profile.id,
                picked = !recognised && chosenLaser != null, watts = profile.laserWatts,
                link = if (connection?.isNetwork == true) "wifi" else "usb", detail = detail),
        )
    }

    /** Machine profiles whose travel envelope matches the connected, unrecognised
     *  machine's settings — the picker short-list. Empty otherwise. */
    val looksLikeYours: List<MachineProfile>
        get() {
            val s = laserSettings ?: return emptyList()
            // A recognised machine needs no short-list, and a disconnected one has no settings to
            // match.
            if (!isConnected || recognised) return emptyList()
            val w = s.maxTravelX ?: return emptyList()
            val h = s.maxTravelY ?: return emptyList()
            return MachineProfile.looksLike(w, h)
        }

    /** Say which laser is connected. Persists the choice and, on a connected
     *  machine that wasn't recognised, switches the open profile to it
     *  (generic GRBL when the choice is cleared or unknown). */
    fun chooseLaser(id: String?) {
        chosenLaserID = id
        if (id == null) prefs.remove("chosenLaser") else prefs.put("chosenLaser", id)
        if (isConnected && !recognised) {
            // A cleared or unknown choice falls back to generic GRBL, so the open profile never
            // keeps a stale laser.
            useLaser(chosenLaser ?: MachineProfile.genericGRBL)
            chosenLaser?.let {
                log("This laser is now set up as the ${it.displayName}: material presets from its manual.")
                reportLaser(LaserReport.Event.PICKED)
            }
        }
    }

    /** Opens [base] with the controller's settings applied and the saved (or the
     *  profile's own) laser watts; reapplies the material when the profile changed. */
    private fun useLaser(base: MachineProfile) {
        // Controller settings are applied only when they have been read; otherwise the base
        // profile is used unchanged.
        val b = laserSettings?.let { base.applying(it) } ?: base
        val saved = savedLaserWatts(b.id)
        // Precedence: watts saved for this profile, then the profile's own watts, then whatever
        // was set before.
        laserWatts = saved ?: b.laserWatts ?: laserWatts
        // Captured before the swap so the material is reapplied only when the profile id or its
        // watts actually change.
        val before = profile.id to profile.laserWatts
        profile = b.withLaser(laserWatts)
        // Asks for watts only when this profile offers a choice of modules and none has been saved
        // for it yet.
        askLaserWatts = MachineProfile.laserWattsChoices(b.id) != null && saved == null
        if (before != (profile.id to profile.laserWatts)) {
            applyMaterial()
        }
    }

    /** The laser watts saved for profile [id], or null. "artilume-t1" also falls
     *  back to the older unkeyed "laserWatts" preference. */
    fun savedLaserWatts(id: String): Double? =
        prefs.getDouble("laserWatts.$id", 0.0).takeIf { it > 0.0 }
            ?: prefs.getDouble("laserWatts", 0.0).takeIf { it > 0.0 && id == "artilume-t1" }

    /**
     * Saves the watts for the open profile, updates it, and reapplies the material presets.
     */
    fun chooseLaserWatts(w: Double) {
        laserWatts = w
        prefs.putDouble("laserWatts.${profile.id}", w)
        // Also writes the unkeyed value, keeping the fallback in savedLaserWatts in step for this
        // profile.
        if (profile.id == "artilume-t1") {
            prefs.putDouble("laserWatts", w)
        }
        profile = profile.withLaser(w)
        askLaserWatts = false
        if (isInfrared) {
            // Clears the acknowledgement so the next burn asks for the infrared warning again
            // after this choice.
            infraredWarned = false
            log("Laser module set to 1W IR. Material presets are Artilume's settings for this module (metal, plastics, faux leather; no wood or cutting). Wear glasses rated for 1064 nm.")
        } else {
            log("Laser module set to ${MachineProfile.moduleLabel(w)}. Material presets now start from settings for that laser.")
        }
        applyMaterial()
    }

    /**
     * Infrared counts only for profiles that offer a choice of laser modules.
     */
    val isInfrared: Boolean
        get() = MachineProfile.isInfrared(laserWatts) && MachineProfile.laserWattsChoices(profile.id) != null

    /** True when [run] may go ahead now; otherwise it is held in [confirmInfrared]
     *  until the infrared warning is confirmed. */
    fun infraredCheck(run: () -> Unit): Boolean {
        // Holding a new action replaces any earlier one still waiting for confirmation.
        if (isInfrared && !infraredWarned) {
            confirmInfrared = run
            return false
        }
        return true
    }

    /** Remembers whether the burn checklist is skipped. */
    fun skipChecklist(skip: Boolean) {
        skipBurnChecklist = skip
        prefs.putBoolean("skipBurnChecklist", skip)
    }

    val isConnected: Boolean get() = connectionState == ConnectionState.Connected
    /**
     * Any job state other than Idle, including paused, counts as busy.
     */
    val isBusy: Boolean get() = jobState != JobState.Idle
    /** Busy, homing, or the controller reports a state other than idle or alarm. */
    val isMoving: Boolean
        get() = isBusy || homing ||
            (status?.let { it.state != GrblStatus.State.IDLE && it.state != GrblStatus.State.ALARM } == true)

    /** Fraction sent of the stream, when a job is streaming. */
    val jobProgress: Double?
        get() = (jobState as? JobState.Running)?.takeIf { it.total > 0 }?.let { it.sent.toDouble() / it.total }

    /** True for Pro; otherwise opens the paywall with [reason] and returns false. */
    fun requirePro(reason: String): Boolean {
        if (pro.isPro) return true
        paywallReason = reason
        showPaywall = true
        return false
    }

    /** Runs the trial check, then shows the trial reminder or the "trial has ended" notice. */
    suspend fun checkTrial() {
        pro.trial?.let { pro.checkTrial() }
        // Returning while busy skips the reminder and the ended notice for this call.
        if (isBusy) return
        // A reminder wins, and the ended notice is only checked when there is none.
        pro.takeTrialReminder()?.let { trialReminder = it; return }
        if (pro.takeTrialEndedNotice()) {
            val days = pro.trial?.days
            paywallReason = "Your ${days}-day free trial has ended. VelneZo is back to the free " +
                "version, and your designs still open. Get Pro to keep using the Pro tools."
            showPaywall = true
        }
    }

    /** Whether an enabled layer burns an image that is neither the detailed mascot nor free art. */
    val needsProToBurn: Boolean
        get() = document.items.any { item ->
            val c = item.content as? ItemContent.Image ?: return@any false
            val layer = document.layer(item.layerID)
            // A layer that is missing counts as not enabled, so its images never need Pro.
            val burnedNow = layer?.enabled == true
                && !c.data.contentEquals(Resources.detailedMascot)
                && !FreeArt.isFree(c.data, AwtImaging, AwtImaging)
            burnedNow
        }

    /** Whether the chosen material marks light, so photos burn as a negative. */
    val materialMarksLight: Boolean
        get() = material?.let { isLightMarking(it) } ?: false

    /** One name per material, without repeats. */
    val materialNames: List<String> get() = getAllPresets().map { it.material }.distinct()

    fun storeMaterial(name: String?) {
        material = name
        // A null name removes the stored key rather than storing an empty value.
        if (name == null) prefs.remove("material") else prefs.put("material", name)
    }

    fun chooseMaterial(name: String?) {
        // While the gray-steps test card is on the canvas, picking a material brands that
        // test card instead of only remembering the name.
        if (name != null && document.items.any { it.name == "Gray steps" }) {
            // The name is not stored or applied here; the test card takes it instead.
            insertTestCard(name)
            return
        }
        storeMaterial(name)
        applyMaterial()
        if (name != null) {
            log("Material: $name" + if (materialMarksLight) " (marks light, so photos burn as a negative)" else "")
        }
    }

    fun applyMaterial() {
        if (isTestGrid) return  // a photo-test grid, not a job, so a material does not retune it
        // With no material chosen, layers go back to the machine's starting settings instead.
        val name = material ?: return applyStartingSettings()
        val light = materialMarksLight
        // The Guide line keeps its settings, the Outline line takes the material's fill settings
        // in a single pass, and every other layer takes the material's preset for its mode.
        val layers = document.layers.map { l ->
            when {
                l.mode == LayerMode.LINE && l.name == GUIDE_LAYER -> l
                l.mode == LayerMode.LINE && l.name == OUTLINE_LAYER -> {
                    val p = preset(name, LayerMode.FILL)
                    // Without a fill preset for this material, the Outline keeps its own settings.
                    if (p != null) l.copy(powerPercent = p.powerPercent, speed = p.speed, passes = 1) else l
                }
                else -> preset(name, l.mode)?.let { l.applying(it) } ?: l
            }
        }
        document = document.copy(
            layers = layers,
            items = document.items.map { it.withInvert(light) }
        )
    }

    /** A photo-test grid, identified by layer names containing "% @ ". Applying a selected
        material to one must not touch its power or speed. */
    private val isTestGrid: Boolean
        get() = document.layers.any { l -> l.name.contains("% @ ") }

    /** For a document that uses your settings: with a material chosen, applies it; otherwise sets
        every layer but the Guide to your machine's starting settings, the Outline line in a
        single pass at the fill settings. */
    private fun useYourSettings() {
        // Only documents marked as using your settings are retuned; any other document is left as
        // saved.
        if (!document.usesYourSettings) return
        if (material != null) { applyMaterial(); return }
        val layers = document.layers.map { l ->
            if (l.mode == LayerMode.LINE && l.name == GUIDE_LAYER) l
            else {
                val outline = l.mode == LayerMode.LINE && l.name == OUTLINE_LAYER
                val (p, s) = profile.startingSettings(if (outline) LayerMode.FILL else l.mode)
                if (outline) l.copy(powerPercent = p, speed = s, passes = 1)
                else l.copy(powerPercent = p, speed = s)
            }
        }
        document = document.copy(layers = layers)
        log("Opened a VelneZo project: its layers are set for your ${profile.displayName}. Pick your material to set the power and speed for it.")
    }

    private fun applyStartingSettings() {
        // The laser powers offered for this machine, plus 7 W.
        val tuned = MachineProfile.laserWattsChoices(profile.id).orEmpty()
        val wattsRange = tuned + 7.0
        // A layer still at a known starting setting gets rewritten to this machine's one.
        // Hand-edited powers match no known setting and are left alone. The generic fallback
        // counts as a known starting setting too.
        val layers = document.layers.map { l ->
            // The Guide layer keeps its settings.
            if (l.mode == LayerMode.LINE && l.name == GUIDE_LAYER) l
            else {
            // Known settings are this machine's starting settings at each offered laser power plus
            // 7 W, and the generic GRBL fallback. A match needs both power and speed equal. With
            // no offered powers, only 7 W and the fallback count.
            val known = (wattsRange.map { profile.withLaser(it).startingSettings(l.mode) }
                + MachineProfile.genericGRBL.startingSettings(l.mode))
                .any { it.first == l.powerPercent && it.second == l.speed }
            if (known) {
                val (p, s) = profile.startingSettings(l.mode)
                l.copy(powerPercent = p, speed = s)
            } else l
            }
        }
        document = document.copy(layers = layers)
    }

    private fun JobItem.withInvert(invert: Boolean): JobItem {
        val c = content as? ItemContent.Image ?: return this
        // An unchanged image returns the same item, so no new content is built.
        if (c.adjustments.invert == invert) return this
        return copy(content = ItemContent.Image(c.data, c.adjustments.copy(invert = invert)))
    }

    val selectedItem: JobItem?
        get() = document.items.firstOrNull { it.id == selection }

    fun updateItem(item: JobItem) {
        // An item whose id matches nothing leaves the items unchanged, though the document is
        // still reassigned.
        document = document.copy(items = document.items.map { if (it.id == item.id) item else it })
    }

    fun updateLayer(layer: Layer) {
        document = document.copy(layers = document.layers.map { if (it.id == layer.id) layer else it })
    }

    /** Change one layer, found by id; an id that matches no layer changes nothing. */
    fun patchLayer(id: String, change: (Layer) -> Layer) {
        document.layer(id)?.let { updateLayer(change(it)) }
    }

    fun renameLayer(id: String, name: String) = patchLayer(id) { it.copy(name = name) }

    fun setLayerEnabled(id: String, enabled: Boolean) = patchLayer(id) { it.copy(enabled = enabled) }

    /** Load a material preset's power, speed, passes and line interval into one layer. */
    fun applyPreset(layerID: String, preset: MaterialPreset) = patchLayer(layerID) { it.applying(preset) }

    private fun editSelected(change: (JobItem) -> JobItem) {
        // With nothing selected, or the selection gone, this does nothing.
        selectedItem?.let { updateItem(change(it)) }
    }

    // Engraved colours share up to four tone layers; a new tone layer gets a stepped-down share of the base power.
    private fun svgToneLayer(tone: Int): String {
        val base = layerID(LayerMode.FILL)
        if (tone <= 0) return base
        // Tones above 3 share the lightest layer. Tone 0 has already returned the base fill layer.
        val name = listOf("", "medium", "light", "lightest")[min(tone, 3)]
        val id = svgLayer(engrave = true, index = tone, colorName = name)
        val baseLayer = document.layer(base)
        val toneLayer = document.layer(id)
        if (baseLayer != null && toneLayer != null && toneLayer.powerPercent == baseLayer.powerPercent) {
            // Only a tone layer whose power still equals the base layer's is rescaled, so a power
            // the user has already set is kept. For example, a base of 80% at tone 2 gives 80 ×
            // 0.55 = 44%.
            val cut = baseLayer.powerPercent * doubleArrayOf(1.0, 0.75, 0.55, 0.35)[min(tone, 3)]
            document = document.copy(layers = document.layers.map {
                if (it.id == id) it.copy(powerPercent = Math.round(cut).toDouble()) else it
            })
        }
        return id
    }

    private fun svgLayer(engrave: Boolean, index: Int, colorName: String): String {
        val mode = if (engrave) LayerMode.FILL else LayerMode.LINE
        val base = layerID(mode)
        if (index == 0) return base
        val name = (if (engrave) "Engrave" else "Cut") + " " + colorName
        val existing = document.layers.firstOrNull { it.name == name && it.mode == mode }
        if (existing != null) return existing.id
        val parent = document.layer(base) ?: return base
        val added = parent.copy(id = newId(), name = name)
        document = document.copy(layers = document.layers + added)
        return added.id
    }

    fun layerID(mode: LayerMode): String {
        // Line layers named "Outline" or "Guide" are never chosen as the default line layer.
        document.layers
            .firstOrNull { it.mode == mode && (mode != LayerMode.LINE || it.name !in listOf(OUTLINE_LAYER, GUIDE_LAYER)) }
            ?.let { return it.id }
        addLayer(mode)
        // This relies on addLayer appending the new layer at the end.
        return document.layers.last().id
    }

    private fun append(item: JobItem) {
        document = document.copy(items = document.items + item)
        selection = item.id
    }

    fun textName(text: String): String {
        val first = text.lineSequence().firstOrNull()?.trim().orEmpty()
        return if (first.isEmpty()) "Text"
        else if (first.length > 24) first.take(24).trim() + "\u2026" else first
    }

    fun addText(text: String, x: Double = 10.0, y: Double = 10.0) {
        val font = "Helvetica-Bold"
        val natural = Shapes.bounds(AwtTextShaper.outlines(text, font, 100.0))
        val height = 15.0
        // The width keeps the text's aspect ratio at a 15 mm height. For example, outlines 300 ×
        // 100 give 45 mm. Empty outlines fall back to 40 mm.
        val width = if (natural.isNull || natural.height == 0.0) 40.0
        else height * natural.width / natural.height
        append(JobItem(
            name = textName(text),
            layerID = layerID(LayerMode.FILL),
            content = ItemContent.Text(text = text, fontName = font),
            x = x, y = y, width = min(width, profile.workWidth - x), height = height,
        ))
    }

    fun addArt(design: ArtLibrary.Design) {
        append(JobItem(
            name = design.name, layerID = layerID(LayerMode.FILL),
            content = ItemContent.Shape(Shapes.normalised(design.paths)),
            x = 20.0, y = 20.0, width = 40.0, height = 40.0,
        ))
    }

    fun addShape(ellipse: Boolean) {
        append(JobItem(
            name = if (ellipse) "Circle" else "Rectangle", layerID = layerID(LayerMode.LINE),
            content = ItemContent.Shape(
                if (ellipse) Shapes.ellipse(30.0, 30.0) else Shapes.rectangle(30.0, 30.0)),
            x = 10.0, y = 10.0, width = 30.0, height = 30.0,
            cornerRadius = if (ellipse) null else 0.0,
        ))
    }

    fun setCornerRadius(r: Double) = editSelected { withCornerRadius(r, it) }

    fun addBoxAround(margin: Double, radius: Double) {
        val bound = selectionBounds ?: return
        val m = max(0.0, margin)
        val x = bound.x - m
        val y = bound.y - m
        val w = bound.width + 2 * m
        val h = bound.height + 2 * m
        val layer = layerID(LayerMode.LINE)
        val content = ItemContent.Shape(Shapes.rectangle(w, h))
        // The box joins a group only when exactly one item is selected.
        val group = if (selectedItems.size == 1) selectedItem?.groupID else null
        append(JobItem(
            name = "Box", layerID = layer, content = content, x = x, y = y, width = w, height = h,
            groupID = group, cornerRadius = max(0.0, radius),
        ))
        // The box is still added when it overflows; only a warning is set.
        if (x < 0 || y < 0 || x + w > profile.workWidth || y + h > profile.workHeight)
            lastError = "The box goes past the edge of the work area \u2014 move or shrink the design."
    }

    fun addFile(f: File) {
        val bytes = runCatching { f.readBytes() }.getOrElse { lastError = "Couldn't open that file."; return }
        if (f.extension.lowercase() == "svg") addSVG(bytes, f.nameWithoutExtension)
        else addImage(bytes, f.nameWithoutExtension)
    }

    fun addImage(data: ByteArray, name: String) {
        val size = AwtImaging.size(data)
        if (size == null) { lastError = "Couldn't open that image."; return }
        val (pw, ph) = size
        val maxW = profile.workWidth - 20
        val maxH = profile.workHeight - 20
        var w = 60.0
        // The image starts 60 mm wide with its pixel aspect ratio. For example, 600 × 900 px gives
        // 60 × 90 mm. With a limit of 80 mm, that becomes about 53.3 × 80 mm.
        var h = 60.0 * ph / max(1, pw)
        if (h > maxH) { h = maxH; w = h * pw / ph }
        if (w > maxW) { w = maxW; h = w * ph / pw }
        append(JobItem(
            name = name, layerID = layerID(LayerMode.IMAGE),
            content = ItemContent.Image(data, ImageAdjustments(invert = materialMarksLight)),
            x = 10.0, y = 10.0, width = w, height = h,
        ))
    }

    fun addMascot() = addSVG(Resources.mascotSvg, "VelneZo mascot")

    fun addSVG(data: ByteArray, name: String) {
        val design = runCatching { SVGImporter.importSVG(data) }.getOrElse { lastError = it.message; return }
        // The design is only ever shrunk, never enlarged, to fit within a 10 mm margin. The 0.001
        // floor avoids dividing by a zero width or height.
        val scale = minOf(
            1.0,
            (profile.workWidth - 20) / max(design.widthMM, 0.001),
            (profile.workHeight - 20) / max(design.heightMM, 0.001),
        )
        // A design with no colour parts is imported as one part built from its whole path set.
        val parts = design.parts.ifEmpty {
            listOf(SVGImporter.Part(design.paths, false, "#000000", "black"))
        }
        val group = if (parts.size > 1) newId() else null
        var engraveIndex = 0
        var cutIndex = 0
        val added = mutableListOf<JobItem>()
        val totalEngrave = parts.count { it.engrave }
        val toned = totalEngrave > 4
        for (svgPart in parts) {
            val bound = Shapes.bounds(svgPart.paths)
            // Parts with no geometry are skipped. If every part is skipped, the document is left
            // unchanged.
            if (bound.isNull) continue
            val index = if (svgPart.engrave) engraveIndex++ else cutIndex++
            val layer = if (svgPart.engrave && toned)
                // Index 0 of each kind lands on the base layer. Later colours reuse a layer with
                // the same name and mode, or get a copy of the base layer.
                svgToneLayer(index * 4 / totalEngrave) else svgLayer(svgPart.engrave, index, svgPart.colorName)
            val partName = if (parts.size == 1) name
            else "$name ${if (svgPart.engrave) "engrave" else "cut"}${if (index > 0) " ${svgPart.colorName}" else ""}"
            added.add(JobItem(
                name = partName, layerID = layer,
                content = ItemContent.Shape(Shapes.normalised(svgPart.paths)),
                x = 10 + bound.minX * scale, y = 10 + bound.minY * scale,
                width = max(bound.width * scale, 0.01), height = max(bound.height * scale, 0.01),
                groupID = group,
            ))
        }
        if (added.isEmpty()) return
        var doc = document.copy(items = document.items + added)
        group?.let { doc = doc.withGroupName(it, name) }
        document = doc
        setSelection(added.map { it.id }.toSet(), added.first().id)
        if (scale < 1) log("Scaled \u201c$name\u201d down to fit the work area.")
        if (added.size > 1) {
            val engraveCount = added.count { document.layer(it.layerID)?.mode == LayerMode.FILL }
            log("Imported \u201c$name\u201d by colour: $engraveCount to engrave, " +
                "${added.size - engraveCount} to cut or score. Check each layer's settings before burning.")
        }
        if (design.skippedText > 0)
            lastError = "This design has ${design.skippedText} text element(s) that weren't imported. In your design app, convert text to outlines/paths and export again."
    }

    fun centerDesignOnLaser() {
        val laser = status ?: return
        val box = burnBox ?: return
        val bound = designBounds ?: return
        val tx = laser.machineX + aimOffset.first
        val ty = laser.machineY + aimOffset.second
        // The inner clamp keeps the burn box inside the work area. The outer clamp keeps every
        // item's bounds inside it too.
        val sx = clamp(clamp(tx - box.width / 2, 0.0, profile.workWidth - box.width) - box.minX,
            -bound.minX, profile.workWidth - bound.maxX)
        val sy = clamp(clamp(ty - box.height / 2, 0.0, profile.workHeight - box.height) - box.minY,
            -bound.minY, profile.workHeight - bound.maxY)
        document = document.copy(items = document.items.map {
            it.copy(x = it.x + sx, y = it.y + sy)
        })
        // A shortfall of more than 0.5 mm from the laser target is reported.
        if (abs(box.midX + sx - tx) > 0.5 || abs(box.midY + sy - ty) > 0.5)
            log("Moved as close to the laser head as the work area allows.")
    }

    fun centerSelectionOnBed() = editSelected { withCenteredOnBed(it) }

    /** Moves the selected item so its centre sits under the laser head, kept inside the work area. */
    fun centerSelectionOnLaser() {
        val s = status ?: return
        val item = selectedItem ?: return
        // The max(0.0, ...) keeps the upper bound from dropping below 0 when the item is larger
        // than the work area; it then lands at 0.
        val x = clamp(s.machineX - item.width / 2, 0.0, max(0.0, profile.workWidth - item.width))
        val y = clamp(s.machineY - item.height / 2, 0.0, max(0.0, profile.workHeight - item.height))
        updateItem(item.copy(x = x, y = y))
        // A clamped position can be off-centre; a drift over 0.5 is reported.
        if (abs(x + item.width / 2 - s.machineX) > 0.5 || abs(y + item.height / 2 - s.machineY) > 0.5) {
            log("Moved as close to the laser head as the work area allows.")
        }
    }

    fun duplicate(id: String) {
        val src = document.items.firstOrNull { it.id == id } ?: return
        append(
            src.copy(
                id = newId(),
                name = src.name + " copy",
                x = clamp(src.x + 10, 0.0, profile.workWidth - src.width),
                y = clamp(src.y - 10, 0.0, profile.workHeight - src.height),
            )
        )
    }

    fun rotateSelection(degrees: Double) {
        // Kotlin's % keeps the sign, so 350 + 20 gives 10 but -30 stays -30.
        editSelected { withRotation(degrees, it) }
    }

    fun flipSelection(horizontal: Boolean) {
        editSelected { withFlip(horizontal, it) }
    }

    /** Rotates the whole design about its centre, then shifts it back inside the work area. */
    fun rotateDesign(degrees: Double) {
        val box = designBounds ?: return
        val gx = box.midX
        val gy = box.midY
        val a = degrees * PI / 180
        var items = document.items.map {
            val dx = it.x + it.width / 2 - gx
            val dy = it.y + it.height / 2 - gy
            // This rotates each item's centre about the design centre; each item's own rotation is
            // turned by the same angle.
            val cx = gx + dx * cos(a) - dy * sin(a)
            val cy = gy + dx * sin(a) + dy * cos(a)
            it.copy(x = cx - it.width / 2, y = cy - it.height / 2, rotation = (it.rotation + degrees) % 360.0)
        }
        val nb = items.map { it.bounds }.fold(Rect.NULL) { acc, r -> acc.union(r) }
        if (!nb.isNull) {
            val sx = when {
                // Only one side is corrected per axis. If the design is wider than the work area,
                // the left edge wins and the right may still overflow.
                nb.minX < 0.0 -> -nb.minX
                nb.maxX > profile.workWidth -> profile.workWidth - nb.maxX
                else -> 0.0
            }
            val sy = when {
                nb.minY < 0.0 -> -nb.minY
                nb.maxY > profile.workHeight -> profile.workHeight - nb.maxY
                else -> 0.0
            }
            items = items.map { it.copy(x = it.x + sx, y = it.y + sy) }
        }
        document = document.copy(items = items)
    }

    /** Lays out copies of the selection in a grid; returns how many cells were added. */
    fun makeGrid(columns: Int, rows: Int, spacing: Double): Int {
        if (!requirePro("Copies and fill-the-bed are part of VelneZo Pro.")) return 0
        val items = selectedItems
        val b = selectionBounds ?: return 0
        if (items.isEmpty() || columns < 1 || rows < 1) return 0
        var doc = document
        val copies = mutableListOf<JobItem>()
        var added = 0
        for (r in 0 until rows) {
            for (c in 0 until columns) {
                // The original selection already fills the first cell, so numbering starts at n =
                // 2.
                if (r == 0 && c == 0) continue
                val n = r * columns + c + 1
                // Each cell gets its own copies of the groups, named after the originals.
                val newGroups = HashMap<String, String>()
                val cell = items.map { item ->
                    val g = item.groupID?.let { old ->
                        newGroups.getOrPut(old) {
                            newId().also { ng ->
                                doc.groupName(old)?.let { doc = doc.withGroupName(ng, "$it $n") }
                            }
                        }
                    }
                    item.copy(
                        id = newId(),
                        name = if (items.size == 1) "${item.name} $n" else item.name,
                        x = item.x + c * (b.width + spacing),
                        y = item.y - r * (b.height + spacing),
                        groupID = g,
                    )
                }
                copies += cell.relinkingText(items)
                added++
            }
        }
        document = doc.copy(items = doc.items + copies)
        return added
    }

    fun fillBed(spacing: Double) {
        val b = selectionBounds ?: return
        // Columns run toward +x from the selection's left edge. E.g. workWidth 300, minX 10, width
        // 50, spacing 5 gives (300 - 10 + 5) / 55 = 5.36, so 5 columns; at least one even if the
        // selection doesn't fit.
        val cols = max(1, ((profile.workWidth - b.minX + spacing) / (b.width + spacing)).toInt())
        // Rows stack toward y = 0 from the selection's top edge, matching makeGrid's downward
        // offset. E.g. maxY 200, height 40, spacing 5 gives 205 / 45 = 4 rows.
        val rows = max(1, ((b.maxY + spacing) / (b.height + spacing)).toInt())
        val added = makeGrid(cols, rows, spacing)
        // This logs even when makeGrid added nothing, e.g. when requirePro fails. The count
        // excludes the original's cell.
        log("Added $added copies ($cols \u00d7 $rows).")
    }

    fun setSelectedText(text: String, fontName: String, style: TextStyle? = null) {
        editSelected { withSelectedText(style, text, fontName, it) }
    }

    fun setPenSmoothing(on: Boolean) {
        penSmooth = on
        prefs.putBoolean("penSmooth", on)
    }

    val isDrawing: Boolean get() = penPoints != null

    fun chooseStencilWidth(mm: Double) {
        stencilWidth = mm
        prefs.putDouble("stencilWidth", mm)
        restencil()
    }

    fun chooseStencilPerHole(n: Int) {
        stencilPerHole = n
        prefs.putInt("stencilPerHole", n)
        restencil()
    }

    fun startPen() {
        selection = null
        penPoints = emptyList()
    }

    /** Adds a pen point; clicking near the first point closes the shape, near-duplicates are skipped. */
    fun penAdd(p: Point2, closeDistance: Double) {
        val pts = penPoints ?: return
        val first = pts.firstOrNull()
        // Closing needs at least three points, so a click near the start of a short line just adds
        // a point.
        if (pts.size >= 3 && first != null && hypot(p.x - first.x, p.y - first.y) <= closeDistance) {
            finishPen(true)
            return
        }
        val last = pts.lastOrNull()
        // Points within 0.2 of the last one are dropped as double clicks.
        if (last != null && hypot(p.x - last.x, p.y - last.y) < 0.2) return
        penPoints = pts + p
    }

    fun finishPen(closed: Boolean = false) {
        val pts = penPoints ?: return
        // Pen mode ends before the size check, so too few points discards the drawing.
        penPoints = null
        if (pts.size < (if (closed) 3 else 2)) return
        val line = Shapes.penLine(pts, closed, penSmooth)
        val b = Shapes.bounds(listOf(line))
        if (b.isNull) return
        append(
            JobItem(
                name = if (closed) "Drawn shape" else "Drawn line",
                layerID = layerID(LayerMode.LINE),
                content = ItemContent.Shape(Shapes.normalised(listOf(line))),
                x = b.minX,
                y = b.minY,
                width = max(b.width, 0.01),
                height = max(b.height, 0.01),
                pen = PenPath(pts.map { Point2(it.x - b.minX, it.y - b.minY) }, closed, penSmooth),
            )
        )
    }

    /** Total point count of a shape's paths (0 for anything that isn't a shape). */
    fun shapePointCount(item: JobItem): Int = (item.content as? ItemContent.Shape)?.paths?.sumOf { it.points.size } ?: 0

    /** True for a path-based shape that isn't text on a path and has at most 20,000 points. */
    fun canEditPoints(item: JobItem): Boolean =
        item.content is ItemContent.Shape && item.textStyle.onPath == null && shapePointCount(item) <= MAX_EDITABLE_POINTS

    fun stopEditingPoints() { editingPointsID = null }

    // ── Pen tool ─

    fun cancelPen() { penPoints = null }

    // MARK: - Text on a shape path

    private val textAndShapeSelected: Pair<JobItem, JobItem>?
        get() {
            val sel = selectedItems
            if (sel.size != 2) return null
            val txt = sel.firstOrNull { it.content is ItemContent.Text } ?: return null
            // Exactly two items must be selected, and an image is never used as the path.
            val shape = sel.firstOrNull { it.id != txt.id && it.content !is ItemContent.Image } ?: return null
            return txt to shape
        }

    val canPutTextOnShape: Boolean get() = textAndShapeSelected != null

    /** Places the selected text along the longest line of the selected shape and groups the two.
     *  An open-path or pen shape is also moved to the Guide layer. */
    fun putTextOnShape() {
        val (t, shape) = textAndShapeSelected ?: return
        val c = t.content as ItemContent.Text
        val poly = longestLine(generator().paths(shape)) ?: return
        // Keep the text's existing path font size when it has one.
        val size: Double = pathFontSize(t) ?: run {
            // Empty text is shaped as a single space so the measured bounds are not empty.
            val natural = Shapes.bounds(Shapes.styledText(AwtTextShaper, if (c.text.isEmpty()) " " else c.text, c.fontName, 100.0, t.textStyle))
            if (natural.isNull || natural.height <= 0) return
            // Text is shaped at size 100 and scaled so its height matches the current box. For
            // example, a 20-unit-high box with a natural height of 50 gives 40.
            100.0 * t.height / natural.height
        }
        val style = t.textStyle.copy(
            curve = 0.0,
            onPath = TextPath(
                path = poly, fontSize = size, shapeID = shape.id,
                reversed = if (poly.closed) null else Shapes.readsReversed(poly)
            )
        )
        val placed = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, c.text, c.fontName, style))
        if (placed.isNull) return
        // Reusing the shape's group keeps the text with anything the shape is already grouped
        // with.
        val group = shape.groupID ?: newId()
        val items = document.items.map {
            when (it.id) {
                // The placed bounds are already in page space, so rotation and flips are reset to
                // avoid applying them twice.
                t.id -> t.copy(x = placed.minX, y = placed.minY, width = placed.width, height = placed.height, rotation = 0.0, flipX = false, flipY = false, textStyle = style, groupID = group)
                shape.id -> it.copy(groupID = group)
                else -> it
            }
        }
        document = document.copy(items = items)
        // A pen shape or a shape with an open node path is moved to the Guide layer.
        if (shape.pen == null && shape.nodes?.any { !it.closed } != true) selection = t.id else {
            // The shape is looked up again in the updated document so its new groupID is kept when
            // the layer changes.
            if (burnAs(shape) != BurnAs.GUIDE) layerIDFor(BurnAs.GUIDE).let { id -> document.items.firstOrNull { it.id == shape.id }?.let { s -> updateItem(s.copy(layerID = id)) } }
            selection = t.id
        }
    }

    /** Longest polyline of a (possibly multi-subpath / node) shape. */
    private fun longestLine(paths: List<Polyline>): Polyline? {
        // Summed length of the polyline's segments
        fun length(p: Polyline): Double = p.points.zipWithNext { a, b -> hypot(b.x - a.x, b.y - a.y) }.sum()
        // Returns null when there are no paths. On equal lengths the first path wins.
        return paths.maxByOrNull { length(it) }
    }

    /** Re-seats every text-on-path item along the current geometry of the shape it rides.
     *  Returns null if nothing changed. */
    private fun textFollowingShapes(doc: Document): Document? {
        var changed = false
        val gen = generator()
        val items = doc.items.map { t ->
            val toSet = t.textStyle.onPath ?: return@map t
            val c = t.content as? ItemContent.Text ?: return@map t
            val shape = toSet.shapeID?.let { id -> doc.items.firstOrNull { it.id == id } } ?: return@map t
            val poly = longestLine(gen.paths(shape)) ?: return@map t
            // A stored direction is kept, so the text does not flip when the shape is edited.
            // Closed paths get no direction.
            val rev = toSet.reversed ?: if (poly.closed) null else Shapes.readsReversed(toSet.path)
            val style = t.textStyle.copy(
                onPath = toSet.copy(
                    path = poly,
                    fontSize = pathFontSize(t) ?: toSet.fontSize,   // hold the rendered size stable
                    reversed = rev
                ))
            val placed = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, c.text, c.fontName, style))
            if (placed.isNull) return@map t
            val n = t.copy(
                x = placed.minX,
                y = placed.minY,
                width = placed.width,
                height = placed.height,
                rotation = 0.0,
                flipX = false,
                flipY = false,
                textStyle = style
            )
            // Items are compared as whole values, so a shape edit that leaves the text in place
            // does not count as a change.
            if (n != t) changed = true; n
        }
        return if (changed) doc.copy(items = items) else null
    }

    /** Font size of a text-on-path item scaled to its current box, or null when it isn't text on a path. */
    fun pathFontSize(item: JobItem): Double? {
        val c = item.content as? ItemContent.Text ?: return null
        val toSet = item.textStyle.onPath ?: return null
        val natural = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, c.text, c.fontName, item.textStyle))
        // Any zero or empty dimension would divide by zero or give a zero size, so the stored font
        // size is kept instead.
        if (natural.isNull || natural.width <= 0 || natural.height <= 0 || item.width <= 0 || item.height <= 0) return toSet.fontSize
        // Geometric mean of the two box scale factors. A box stretched to twice the natural width
        // at the same height gives sqrt(2 × 1) ≈ 1.414, so a 10 pt path font becomes about 14.1.
        return toSet.fontSize * sqrt((item.width / natural.width) * (item.height / natural.height))
    }

    /** Drop the text back down to a plain, straight text body at its current size. */
    fun takeTextOffShape() {
        val item = selectedItem ?: return
        val c = item.content as? ItemContent.Text ?: return
        // Uses the size the text currently renders at, so the straight text keeps its visual size.
        val size = pathFontSize(item) ?: return
        val style = item.textStyle.copy(onPath = null)
        val natural = Shapes.bounds(Shapes.styledText(AwtTextShaper, if (c.text.isEmpty()) " " else c.text, c.fontName, size, style))
        updateItem(
            if (natural.isNull) item.copy(textStyle = style)
            else item.copy(textStyle = style, width = natural.width, height = natural.height)
        )
    }

    /** Change how an existing text-on-path item sits on its shape (align and side).
     *  Reads the current onPath and patches the given fields. */
    fun setTextOnShape(align: Double? = null, side: Int? = null) {
        val item = selectedItem ?: return
        val c = item.content as? ItemContent.Text ?: return
        val toSet = item.textStyle.onPath ?: return
        setSelectedText(c.text, c.fontName, item.textStyle.copy(onPath = toSet.copy(
            align = align ?: toSet.align, side = side ?: toSet.side)))
    }

    // MARK: - Burn layer (per-item)

    /** Current burn layer for an item, derived from its layer. */
    fun burnAs(item: JobItem): BurnAs? {
        val cl = document.layer(item.layerID) ?: return null
        return when (cl.mode) {
            LayerMode.FILL -> BurnAs.FILL
            // Image layers have no burn type.
            LayerMode.IMAGE -> null
            // Line layers are classed by exact name. Any other name counts as CUT.
            LayerMode.LINE -> when (cl.name) {
                GUIDE_LAYER -> BurnAs.GUIDE
                OUTLINE_LAYER -> BurnAs.OUTLINE
                else -> BurnAs.CUT
            }
        }
    }

    /** Move the selected item to the layer matching the chosen burn type. */
    fun setBurnAs(choice: BurnAs) {
        val layerID = layerIDFor(choice)
        editSelected { withBurnAs(layerID, it) }
    }

    /** Crop the selected photo to a rect given in unit coordinates. */
    fun cropSelectedPhoto(unit: Rect) {
        val item = selectedItem ?: return
        val image = item.content as? ItemContent.Image ?: return
        val cropped = AwtImaging.crop(image.data, unit) ?: run {
            lastError = "Couldn't crop that picture."
            return
        }
        // Crop the stored variants too; enhanced ones that fail to crop are dropped.
        photoEdits[item.id]?.let { edits ->
            AwtImaging.crop(edits.original, unit)?.let { edits.original = it }
            // A cutout that fails to crop becomes null, so the next removal request makes a fresh
            // one.
            edits.cutout = edits.cutout?.let { AwtImaging.crop(it, unit) }
            // Iterates over a copy of the keys because entries are removed inside the loop.
            for (k in edits.enhanced.keys.toList()) {
                val e = AwtImaging.crop(edits.enhanced.getValue(k), unit)
                if (e != null) edits.enhanced[k] = e else edits.enhanced.remove(k)
            }
        }
        updateItem(
            item.cropped(unit).copy(
                content = ItemContent.Image(cropped, image.adjustments),
            ),
        )
    }

    /** Set whether every photo on a layer prints as a negative. */
    fun photosNegative(negative: Boolean, layerID: String) {
        document =
            document.copy(
                items =
                    document.items.map { item ->
                        val image = item.content as? ItemContent.Image ?: return@map item
                        // Items already matching keep their instance; only mismatched photos on
                        // this layer are copied.
                        if (item.layerID == layerID &&
                            image.adjustments.invert != negative
                        ) {
                            item.copy(
                                content =
                                    ItemContent.Image(
                                        image.data,
                                        image.adjustments.copy(invert = negative),
                                    ),
                            )
                        } else {
                            item
                        }
                    },
            )
    }

    /** Whether the photo item with this id uses its laser-ready variant. */
    fun isLaserReady(id: String): Boolean = photoEdits[id]?.laserReady ?: false


    fun setLaserReady(on: Boolean) {
        // Only turning the cleanup on needs Pro; turning it off is always allowed.
        if (on && !requirePro("“Make it laser-ready” photo cleanup is part of VelneZo Pro.")) {
            return
        }
        val item = selectedItem ?: return
        val image = item.content as? ItemContent.Image ?: return
        val edits = photoEdits.getOrPut(item.id) { PhotoEdits(image.data, item.name) }
        edits.laserReady = on
        // Enhanced variants are keyed by whether the background is removed, so each state is
        // cleaned once; the key is taken now, so a toggle mid-run still files the result under the
        // state it was made from.
        val key = edits.removed
        // Clean up at most once per state, in the background.
        if (on && edits.enhanced[key] == null) {
            if (enhancingPhoto != null) return
            enhancingPhoto = "Cleaning up the picture…"
            val source =
                if (edits.removed) edits.cutout ?: edits.original else edits.original
            scope.launch {
                val cleaned = withContext(Dispatchers.Default) { enhanceLaserReady(source) }
                // Cleared before the result is checked, so the status line ends on failure too.
                enhancingPhoto = null
                if (cleaned == null) {
                    // Turns the flag back off so the item doesn't claim a variant that was never
                    // made.
                    edits.laserReady = false
                    lastError = "Couldn't clean up that picture."
                    return@launch
                }
                edits.enhanced[key] = cleaned
                showPhotoEdits(item.id)
            }
            return
        }
        showPhotoEdits(item.id)
    }

    /** The layer id a burn choice goes to; the Outline and Guide line layers are created on demand. */
    fun layerIDFor(choice: BurnAs): String =
        when (choice) {
            BurnAs.FILL -> layerID(LayerMode.FILL)
            BurnAs.CUT -> layerID(LayerMode.LINE)
            // Reuses an existing line layer named "Outline"; otherwise adds one to the document,
            // so this call may change the document.
            BurnAs.OUTLINE ->
                document.layers.firstOrNull { it.mode == LayerMode.LINE && it.name == OUTLINE_LAYER }?.id
                    ?: run {
                        // Start from the material's fill power and speed, if there is one.
                        val base = material?.let { preset(it, LayerMode.FILL) }
                        val layer = Layer(
                            name = OUTLINE_LAYER, mode = LayerMode.LINE,
                            powerPercent = base?.powerPercent ?: 60.0, speed = base?.speed ?: 3000.0,
                            passes = 1,
                        )
                        document = document.copy(layers = document.layers + layer)
                        layer.id
                    }
            BurnAs.GUIDE ->
                document.layers.firstOrNull { it.mode == LayerMode.LINE && it.name == GUIDE_LAYER }?.id
                    ?: run {
                        val layer = Layer(
                            name = GUIDE_LAYER, mode = LayerMode.LINE,
                            powerPercent = 0.0, speed = 3000.0, enabled = false,
                        )
                        document = document.copy(layers = document.layers + layer)
                        layer.id
                    }
        }

    /** Weld the selected text's outlines into one shape item. */
    fun weldSelectedText() {
        val item = selectedItem ?: return
        if (item.content !is ItemContent.Text) return
        // Trace the glyphs without rotation or flips.
        val welded = AwtShapeOps.weld(generator().paths(item.copy(rotation = 0.0, flipX = false, flipY = false)))
        val b = Shapes.bounds(welded)
        // Text that yields no outline is left as it is.
        if (welded.isEmpty() || b.isNull) {
            return
        }
        updateItem(
            item.copy(
                name = item.name + " (welded)",
                content = ItemContent.Shape(Shapes.normalised(welded)),
                x = b.minX, y = b.minY, width = b.width, height = b.height,
            ),
        )
    }

    /** Whether the photo item with this id has its background removed. */
    fun backgroundRemoved(id: String): Boolean = photoEdits[id]?.removed ?: false

    /** Turn background removal on or off for the selected photo. */
    fun setBackgroundRemoved(on: Boolean) {
        if (on && !requirePro("One-tap background removal is part of VelneZo Pro.")) {
            return
        }
        val item = selectedItem ?: return
        if (item.content !is ItemContent.Image) return
        val original = item.content.data
        val edits = photoEdits.getOrPut(item.id) { PhotoEdits(original, item.name) }
        edits.removed = on
        // Remove at most once per photo, asynchronously.
        if (on && edits.cutout == null) {
            if (removingBackground != null) return
            removingBackground =
                if (BackgroundRemoval.isDownloaded) {
                    "Removing the background…"
                } else {
                    "Downloading the background remover (47 MB, once)…"
                }
            scope.launch {
                val result = withContext(Dispatchers.Default) {
                    // Download and model failures come back as a failed result instead of escaping
                    // the coroutine. Works from the untouched original, not from the image currently shown.
                    removeBackgroundResult(this@AppState, edits)
                }
                // Cleared before the result is handled so a new request can start either way.
                removingBackground = null
                result
                    .onSuccess { cutout ->
                        edits.cutout = cutout
                        showPhotoEdits(item.id)
                    }
                    .onFailure { e ->
                        edits.removed = false
                        lastError = e.message ?: "Couldn't remove the background."
                    }
            }
            return
        }
        showPhotoEdits(item.id)
    }

    // Puts the version of the photo that the edits ask for onto its item; a
    // laser-ready version that isn't there yet is made first.
    private fun showPhotoEdits(id: String) {
        val edits = photoEdits[id] ?: return
        val current = document.items.firstOrNull { it.id == id } ?: return
        val content = current.content as? ItemContent.Image ?: return
        // Without a cut-out, the original is used even when removal is on.
        val base = if (edits.removed) edits.cutout ?: edits.original else edits.original
        val data: ByteArray
        if (edits.laserReady) {
            // enhanced holds one cleaned version per cut-out state, keyed by edits.removed.
            val clarified = edits.enhanced[edits.removed]
            if (clarified == null) { setLaserReadyFor(id, edits); return }
            data = clarified
        } else {
            data = base
        }
        updateItem(
            current.copy(
                content = ItemContent.Image(data, content.adjustments),
                name = edits.baseName +
                    (if (edits.removed) " (cut out)" else "") +
                    (if (edits.laserReady) " (laser-ready)" else ""),
            ),
        )
    }

    private fun setLaserReadyFor(id: String, edits: PhotoEdits) {
        // Only one clean-up runs at a time; a request made while one is busy is ignored.
        if (enhancingPhoto != null) return
        enhancingPhoto = "Cleaning up the picture…"
        // The cut-out flag is captured now so the result is stored under the state it was made
        // from, even if edits.removed changes before it finishes.
        val key = edits.removed
        val source = if (edits.removed) edits.cutout ?: edits.original else edits.original
        scope.launch {
            val result = withContext(Dispatchers.Default) { enhanceLaserBytes(source) }
            enhancingPhoto = null
            if (result == null) {
                edits.laserReady = false
                lastError = "Couldn't clean up that picture."
            } else {
                edits.enhanced[key] = result
            }
            // On failure laserReady is cleared first, so this shows the plain photo instead of
            // starting another clean-up.
            showPhotoEdits(id)
        }
    }

    fun cancelTrace(id: Long) {
        val job = traceJobs.firstOrNull { it.matchesTraceId(id) } ?: return
        traceJobs.removeAll { it.matchesTraceId(id) }
        log("Stopped tracing ${job.name}.")
    }

    fun traceSelection(silhouetteOnly: Boolean) {
        if (!requirePro("Tracing pictures into shapes is part of VelneZo Pro.")) return
        val item = selectedItem ?: return
        val content = item.content as? ItemContent.Image ?: return
        val job = TraceJob(nextTraceId++, item.name)
        traceJobs.add(job)
        scope.launch {
            val result = withContext(Dispatchers.Default) {
                // Errors, including those raised by error(), become a failure whose message goes
                // to lastError.
                runCatching {
                    if (silhouetteOnly) {
                        val mask = AwtImaging.alphaMask(content.data, 1200)
                            ?: error("Couldn't read that picture.")
                        Trace.silhouette(mask, true)
                            ?.let { Trace.onBed(it, mask.height.toDouble() / mask.width, item) }
                            ?: error("That picture is blank or unreadable.")
                    } else {
                        tracePaths(false, content, item).getOrNull()
                            ?: error("That picture is blank or unreadable.")
                    }
                }
            }
            // cancelTrace only removes the job from the list and does not stop the background
            // work, so a result whose job is gone is dropped here.
            if (traceJobs.none { it.id == job.id }) return@launch // cancelled
            traceJobs.removeAll { it.id == job.id }
            result.onSuccess { paths ->
                val b = Shapes.bounds(paths)
                val new = item.copy(
                    newId(),
                    item.name + (if (silhouetteOnly) " cut line" else " traced"),
                    layerID(if (silhouetteOnly) LayerMode.LINE else LayerMode.FILL),
                    ItemContent.Shape(paths),
                    b.minX, b.minY, b.width, b.height,
                    0.0, false, false,
                )
                append(new)
                // Only slow traces are logged; 7300 ms gives 7.3 s.
                val took = (System.currentTimeMillis() - job.started) / 1000.0
                if (took > 5.0) {
                    log("Traced ${item.name} in ${formatDuration(took)}.")
                }
            }.onFailure { lastError = it.message }
        }
    }

    /** Adds an outline [distance] away from the selected item on the line layer. */
    fun addCutOutline(distance: Double, holes: Boolean = false) {
        if (!requirePro("Cut lines around designs are part of VelneZo Pro.")) return
        val item = selectedItem ?: return
        val gen = generator()
        // The generator's paths stay in use when an image's mask or silhouette can't be read.
        var source = gen.paths(item)
        // A picture's outline follows its silhouette, placed where the item sits.
        (item.content as? ItemContent.Image)?.let { img ->
            AwtImaging.alphaMask(img.data, 1200)?.let { mask ->
                runCatching { Trace.silhouette(mask, holes) }.getOrNull()
                    ?.let { source = Trace.onBed(it, mask.height.toDouble() / mask.width, item) }
            }
        }
        val ring = AwtShapeOps.outline(source, distance, holes)
        if (ring.isEmpty()) {
            lastError = "Couldn't make an outline for that."
            return
        }
        val b = Shapes.bounds(ring)
        append(
            JobItem(
                name = "${item.name} outline",
                layerID = layerID(LayerMode.LINE),
                content = ItemContent.Shape(ring),
                x = b.minX, y = b.minY, width = b.width, height = b.height,
            ),
        )
        // The outline is still added when it overflows; this only warns.
        if (!Rect(0.0, 0.0, profile.workWidth, profile.workHeight).contains(b)) {
            lastError = "The outline goes past the edge of the work area — move or shrink the design."
        }
    }

    /** Adds puzzle cut lines of about [pieces] pieces on the line layer, over the
     *  material frame, the selection, or the whole design. */
    fun makePuzzle(pieces: Int) {
        if (!requirePro("Puzzles are part of VelneZo Pro.")) return
        // A "Material" guide frame, if there is one, sets the puzzle's area.
        val material = document.items.firstOrNull { it.name == MATERIAL_GUIDE && burnAs(it) == BurnAs.GUIDE }
        val selection = selectedItems.filter { burnAs(it) != BurnAs.GUIDE }
        val design = document.items.filter { !it.hidden && burnAs(it) != BurnAs.GUIDE }
        // A material frame wins over the selection, and the selection over the whole design. A
        // selection made only of guides counts as empty.
        val targets = when {
            material != null -> listOf(material)
            selection.isEmpty() -> design
            else -> selection
        }
        val bounds = targets.fold(Rect.NULL) { acc, item -> acc.union(item.bounds) }
        if (bounds.isNull || bounds.width < 15.0 || bounds.height < 15.0) {
            lastError = "Add a picture or design first (at least 15 mm across), or set your material size with Fit to material."
            return
        }
        val (cols, rows) = Puzzle.grid(pieces, bounds.width, bounds.height)
        val paths = Puzzle.pictureCuts(
            bounds, cols, rows, seed = System.currentTimeMillis() / 1000,
        )
        append(
            JobItem(
                name = "Puzzle (${cols * rows} pieces)",
                layerID = layerID(LayerMode.LINE),
                content = ItemContent.Shape(paths),
                x = bounds.minX, y = bounds.minY,
                width = bounds.width, height = bounds.height,
            ),
        )
        // Locale.ROOT keeps the format the same in every locale; 200 mm over 4 columns shows "50".
        val each = String.format(
            Locale.ROOT, "%.0f × %.0f mm", bounds.width / cols, bounds.height / rows,
        )
        val over = when {
            material != null -> "your material"
            selection.isEmpty() -> "the whole design"
            else -> "the selection"
        }
        // Warn when the grid had to be coarser than asked to keep pieces from
        // getting too small.
        val (idealCols, idealRows) = Puzzle.grid(pieces, bounds.width, bounds.height, minPiece = 0.0)
        if (idealCols * idealRows > cols * rows) {
            log(
                "Puzzle: ${cols * rows} pieces ($cols × $rows, each about $each) over $over. " +
                    "$pieces would make pieces smaller than 15 mm: make it bigger for more.",
            )
        } else {
            log(
                "Puzzle: ${cols * rows} pieces ($cols × $rows, each about $each) over $over, " +
                    "on the Cut layer. The picture burns first, then the cut.",
            )
        }
    }

    /** Add a layer of [mode], numbered after the existing layers of that mode and seeded from the
     *  machine's starting settings, then from the chosen material's preset if there is one. */
    fun addLayer(mode: LayerMode) {
        // The map covers LINE, FILL and IMAGE. Any other mode would throw here.
        val base = mapOf(LayerMode.LINE to "Cut", LayerMode.FILL to "Engrave", LayerMode.IMAGE to "Photo")[mode]!!
        // Numbering counts existing layers of this mode, so after deleting a layer a name can
        // repeat.
        val n = document.layers.count { it.mode == mode } + 1
        val (startPower, startSpeed) = profile.startingSettings(mode)
        var layer = Layer(name = "$base $n", mode = mode, powerPercent = startPower, speed = startSpeed)
        // A material preset overrides the machine's starting power and speed.
        material?.let { name -> preset(name, mode)?.let { layer = layer.applying(it) } }
        document = document.copy(layers = document.layers + layer)
    }

    /** Remove a layer (never the last one). Its items move to another layer of the same mode, or
     *  else to any remaining layer. */
    fun deleteLayer(id: String) {
        // At least one layer is always kept, so moved items always have somewhere to go.
        if (document.layers.size <= 1) return
        val layer = document.layer(id) ?: return
        val fallback = document.layers.firstOrNull { it.id != id && it.mode == layer.mode }
            ?: document.layers.first { it.id != id }
        document = document.copy(
            layers = document.layers.filter { it.id != id },
            items = document.items.map { if (it.layerID == id) it.copy(layerID = fallback.id) else it },
        )
    }

    /** Replace the document with the test card, tuned to [requested] (or the current material). */
    fun insertTestCard(requested: String? = null) {
        // The material is stored first so that the presets below use the requested one.
        if (requested != null) storeMaterial(requested)
        val mat = material

        fun preset(mode: LayerMode): Pair<Double, Double>? =
            presetFor(mat, this, mode)

        // If the artwork fails, the document is left untouched.
        val mascot = runCatching { SVGImporter.importSVG(Resources.mascotSvg).paths }.getOrElse {
            lastError = "Couldn't load the test card artwork."
            return
        }
        val fill = preset(LayerMode.FILL)
        val photo = preset(LayerMode.IMAGE)
        // Only light-marking materials get the detailed picture. With no material, there is no
        // picture.
        val light = mat?.let { isLightMarking(it) } ?: false
        val picture = if (light) Resources.detailedMascot else null
        val (sw, sh) = TestCard.size(mascot, AwtImaging, picture)
        // Centres the card on the bed, clamped at 0. A 120 mm card on a 100 mm bed starts at x =
        // 0, not -10.
        val x = Math.max(0.0, (profile.workWidth - sw) / 2)
        val y = Math.max(0.0, (profile.workHeight - sh) / 2)
        document = TestCard.document(
            mascot,
            fill?.first ?: 70.0,
            fill?.second ?: 2500.0,
            photo?.first ?: 60.0,
            photo?.second ?: 3000.0,
            x, y, AwtImaging, picture, light,
        )
        selection = null
        val forMaterial = mat?.let { " for $it" } ?: ""
        log(
            "Pyrocraft test card" + forMaterial + " (" + sw.toInt() + "×" + sh.toInt() +
                " mm). Fit it to your material if you like, frame, burn.",
        )
    }

    /** Read the connected laser's firmware and settings for the laser check. */
    fun readLaserForCheck() {
        val conn = connection ?: return
        if (isBusy) return
        val c = laserCheck
        c.reading = true
        c.readError = null
        // The reading flag is cleared whether the read succeeds or fails.
        scope.launch { readLaserForCheck(c, conn, this@AppState) }
    }

    /** Put the check card on the bed, preferring basswood, and note the strip length to expect. */
    fun loadCheckCard() {
        insertTestCard(
            materialNames.firstOrNull { it.contains("basswood", ignoreCase = true) } ?: materialNames.firstOrNull(),
        )
        runCatching { SVGImporter.importSVG(Resources.mascotSvg).paths }.getOrNull()?.let { mascot ->
            laserCheck.expectedStrip = Math.round((TestCard.size(mascot, AwtImaging).second - 16) * 10) / 10.0
        }
        laserCheck.cardLoaded = true
        showMyLaser = false
        log(
            "The test card is on the bed. Put a scrap of basswood under it, Frame, then Burn. " +
                "Afterwards open Laser ▸ My Laser to finish adding your laser.",
        )
    }

    /** Send the filled-in laser check: machine, measurements, contact and optional photo. */
    fun sendLaserCheck() {
        val c = laserCheck
        if (!c.canSend) return
        c.sending = true
        c.sendError = null
        // The contact details are saved before sending, so they persist even if the send fails.
        prefs.put("testerName", c.name)
        prefs.put("testerEmail", c.email)
        val laser = c.brand + " " + c.model.trim()
        val body = buildJsonObject {
            put("platform", JsonPrimitive("windows"))
            // This falls back to "dev" when the packaged app-version property is absent.
            put("appVersion", JsonPrimitive(System.getProperty("jpackage.app-version") ?: "dev"))
            put("device", JsonPrimitive(pro.deviceID))
            put("connection", JsonPrimitive(if (connection?.isNetwork == true) "wifi" else "usb"))
            put("firmware", JsonPrimitive(c.firmware))
            put("settings", jsonOf(c.settings))
            put("laser", buildJsonObject {
                put("brand", JsonPrimitive(c.brand))
                put("model", JsonPrimitive(c.model.trim()))
                // A trailing "W" is dropped in any case, so "10w" reads as 10.
                put("watts", jsonNum(LaserCheck.mm(c.watts.replace("W", "", ignoreCase = true))))
                put("rotary", JsonPrimitive(c.rotary))
                put("notes", JsonPrimitive(c.notes))
                put("detectedAs", JsonPrimitive(profile.displayName))
            })
            put("measured", buildJsonObject {
                put("ladder", jsonNum(LaserCheck.mm(c.ladder)))
                put("strip", jsonNum(LaserCheck.mm(c.strip)))
                put("expectedLadder", JsonPrimitive(66.0))
                put("expectedStrip", jsonNum(c.expectedStrip))
            })
            put("burnedCard", JsonPrimitive(c.burnedCard))
            put("contact", buildJsonObject {
                put("name", JsonPrimitive(c.name))
                put("email", JsonPrimitive(c.email))
                put("credit", JsonPrimitive(c.credit))
            })
            c.photo?.let {
                put("photo", JsonPrimitive("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(it)))
            }
        }
        // Logs the thanks on success, keeps the error otherwise, and always clears sending.
        scope.launch { sendLaserCheck(this@AppState, c, body, laser) }
    }

    fun openAddMyLaser() {
        laserCheck.adding = true
        showMyLaser = true
        // Settings are only read when connected and not already read.
        if (isConnected && laserCheck.settings.isEmpty()) readLaserForCheck()
    }

    /** Load a starter project centred on the bed, with its material chosen. */
    fun insertProject(project: StarterProjects.Project) {
        // A Pro project stops here unless requirePro allows it.
        if (project.pro && !requirePro(project.name + " is part of Pyrocraft Pro.")) return
        var doc = project.document(profile, if (project.needsPicture) Resources.detailedMascot else null)
        val box = doc.items.map { it.bounds }.fold(Rect.NULL) { a, r -> a.union(r) }
        // If there are no items, the union stays Rect.NULL, so there is nothing to centre.
        if (!box.isNull) {
            // This shift moves the union box to the bed centre. On a 400 mm bed, a box 100 wide at
            // minX 20 gets dx = 150 - 20 = 130.
            val dx = (profile.workWidth - box.width) / 2 - box.minX
            val dy = (profile.workHeight - box.height) / 2 - box.minY
            doc = doc.copy(items = doc.items.map { it.copy(x = it.x + dx, y = it.y + dy) })
        }
        document = doc
        storeMaterial(project.material)
        selection = null
        log(
            project.name + ": " + project.howTo +
                (if (project.fixedSize) " Keep it at this size so the pieces fit." else ""),
        )
    }

    fun insertMaterialTest(given: MaterialTest) {
        // Line tests still get fill starting settings from the machine profile.
        val test = if (given.mode == LayerMode.LINE)
            given.copy(labelSettings = profile.startingSettings(LayerMode.FILL)) else given
        val (w, h) = test.size
        // Centred on the work area and pinned to the origin when larger than the bed.
        document = test.document(
            maxOf(0.0, (profile.workWidth - w) / 2),
            maxOf(0.0, (profile.workHeight - h) / 2),
        )
        selection = null
        log(
            "Material test: ${test.powers.size} powers \u00d7 ${test.speeds.size}" +
                " speeds. Frame, then burn \u2014 pick the square you like."
        )
    }

    val burnBox: Rect?
        get() = runCatching { generator().burnedBounds(jobDocument) }.getOrNull() ?: designBounds

    val designBounds: Rect?
        get() = document.items.map { it.bounds }
            .fold(Rect.NULL) { a, r -> a.union(r) }
            .takeIf { !it.isNull }

    /**
     * Scales and centres the design to fit the material (and the bed), optionally adding a
     * guide outline of the material. Returns true when the bed limited the scale.
     */
    fun fitDesign(
        materialWidth: Double,
        materialHeight: Double,
        border: Double = 4.0,
        onlySelected: Boolean = false,
        showMaterial: Boolean = false,
    ): Boolean {
        // An earlier material outline is left out of the box and dropped from the items, so
        // repeated fits don't scale it. It is rebuilt below when showMaterial is set.
        val guideIDs = document.items
            .filter { it.name == MATERIAL_GUIDE && burnAs(it) == BurnAs.GUIDE }
            .map { it.id }
            .toSet()
        // An empty selection falls back to the whole design.
        val ids = (if (onlySelected && selectedIDs.isNotEmpty()) selectedIDs
        else document.items.map { it.id }.toSet()) - guideIDs
        val box = document.items.filter { it.id in ids }
            .map { it.bounds }
            .fold(Rect.NULL) { a, r -> a.union(r) }
            .takeIf { !it.isNull } ?: return false
        // A flat box would divide by zero in the ratios below.
        if (box.width <= 0.0 || box.height <= 0.0) return false

        val bed = minOf(profile.workWidth / box.width, profile.workHeight / box.height)
        val asTyped = minOf((materialWidth - 2 * border) / box.width, (materialHeight - 2 * border) / box.height)
        val turned = minOf((materialHeight - 2 * border) / box.width, (materialWidth - 2 * border) / box.height)
        // The turned placement wins only if it beats the as-typed one by more than 0.001 once both
        // are capped by the bed, so ties keep the material as typed. For a 100×50 box on 60×120
        // material with a 4 border, as typed gives 0.52 and turned gives 1.04.
        fitTurnedMaterial = minOf(turned, bed) > minOf(asTyped, bed) + 0.001
        val wanted = if (fitTurnedMaterial) turned else asTyped
        val k = minOf(wanted, bed)
        // The border can use up the whole material, and then the design is left untouched.
        if (k <= 0.0) return false

        val nw = box.width * k
        val nh = box.height * k
        // Keep the scaled design on the bed.
        val cx = minOf(maxOf(box.midX, nw / 2), profile.workWidth - nw / 2)
        val cy = minOf(maxOf(box.midY, nh / 2), profile.workHeight - nh / 2)
        var items = document.items
            .filter { it.id !in guideIDs }
            .map {
                if (it.id !in ids) it
                else it.copy(
                    x = cx + (it.x - box.midX) * k,
                    y = cy + (it.y - box.midY) * k,
                    width = it.width * k,
                    height = it.height * k,
                )
            }
        if (showMaterial) {
            // When turned, the material's sides swap so the outline matches the fit.
            val mw = if (fitTurnedMaterial) materialHeight else materialWidth
            val mh = if (fitTurnedMaterial) materialWidth else materialHeight
            items = listOf(
                JobItem(
                    name = MATERIAL_GUIDE,
                    layerID = layerIDFor(BurnAs.GUIDE),
                    content = ItemContent.Shape(Shapes.rectangle(mw, mh)),
                    x = cx - mw / 2,
                    y = cy - mh / 2,
                    width = mw,
                    height = mh,
                )
            ) + items
        }
        document = document.copy(items = items)
        // True only when the bed cut the scale below the material's by more than 0.001.
        return k < wanted - 0.001
    }

    fun requestClear() {
        if (document.items.isEmpty()) clearAll() else askClear = true
    }

    fun clearAll() {
        val hadItems = document.items.isNotEmpty()
        document = Document()
        selection = null
        sheetFilter = null
        file = null
        applyMaterial()
        if (hadItems) log("Cleared. Undo (Ctrl+Z) brings it back.")
    }

    fun deleteSelection() {
        val ids = selectedIDs
        document = document.copy(items = document.items.filter { it.id !in ids })
        selection = null
    }

    fun save(to: File): Boolean {
        if (!requirePro("Saving designs is part of VelneZo Pro. You can still adjust power and speed and burn for free.")) {
            return false
        }
        return runCatching {
            // On failure, file and savedDocument keep their old values.
            to.writeText(DocumentJson.encode(document))
            file = to
            savedDocument = document
            true
        }.getOrElse {
            lastError = "Couldn't save: ${it.message}"
            false
        }
    }

    fun open(from: File) {
        runCatching { DocumentJson.decode(from.readText()) }
            .onSuccess {
                document = it
                file = from
                selection = null
                sheetFilter = null
                useYourSettings()
                savedDocument = document
            }
            .onFailure { lastError = "Couldn't open that file." }
    }

    /** Opens a saved job, or imports any other file into the current design. */
    fun openAny(f: File) {
        if (f.extension.lowercase() == "laserjob") {
            // A non-empty design is held as pending rather than replaced at once.
            if (document.items.isEmpty()) open(f) else pendingDesignFile = f
        } else {
            addFile(f)
        }
    }

    // Add another design into this one: its art is brought over as new items.
    fun addDesign(from: File) {
        // A read or decode failure leaves the document unchanged.
        val incoming = runCatching { DocumentJson.decode(from.readText()) }.getOrNull()
            ?: run { lastError = "Couldn't open that file."; return }

        var doc = document
        // Bring over incoming layers, skipping any that duplicate one we hold.
        val layerMap = HashMap<String, String>() // incoming id → our id
        for (layer in incoming.layers) {
            // A layer with the same name and mode is reused, and incoming items are pointed at it.
            val same = doc.layers.firstOrNull { it.name == layer.name && it.mode == layer.mode }
            if (same != null) {
                layerMap[layer.id.uppercase()] = same.id
            } else {
                // An incoming layer whose id already exists here, ignoring case, gets a fresh id
                // so the two layers stay apart.
                val adopt = if (doc.layers.any { it.id.equals(layer.id, ignoreCase = true) }) layer.copy(id = newId()) else layer
                doc = doc.copy(layers = doc.layers + adopt)
                layerMap[layer.id.uppercase()] = adopt.id
            }
        }

        // Carry over items and their groups, with fresh ids and group ids.
        val groupMap = HashMap<String, String>()
        val added = incoming.items.map { item ->
            val srcGid = item.groupID?.uppercase()
            // Every item from one incoming group maps to the same fresh group id, so the group
            // stays together but is kept apart from our groups.
            val gid = srcGid?.let { groupMap.getOrPut(it) { newId() } }
            if (srcGid != null && gid != null) {
                incoming.groupName(srcGid)?.let { name -> doc = doc.withGroupName(gid, name) }
            }
            // An item whose layer isn't among the incoming layers keeps its own layer id.
            val lid = layerMap[item.layerID.uppercase()] ?: item.layerID
            item.copy(id = newId(), layerID = lid, groupID = gid)
        }
        // added keeps the order of incoming.items, so each new item lines up with its original.
        val relinked = added.relinkingText(incoming.items)

        // The document is assigned once, so the merge lands as a single change.
        document = doc.copy(items = doc.items + relinked)
        setSelection(relinked.map { it.id }.toSet(), null)
        log("Added ${from.nameWithoutExtension}: ${added.size} object${if (added.size == 1) "" else "s"}.")
    }

    // SVG export.

    fun exportSVG(to: File, selectedOnly: Boolean) {
        val svg = SvgExporter.export(document, profile.workWidth, profile.workHeight, profile,
            if (selectedOnly) selectedIDs else null, AwtTextShaper, ::exportSvgPng)
        runCatching { to.writeText(svg) }.onFailure { lastError = "Couldn't save the SVG: ${it.message}" }
    }

    // G-code — the finished, ready-to-run job, as plain text. Pro-gated.

    fun exportGCode(to: File) {
        if (!requirePro(EXPORT_GCODE_IS_PRO)) return
        runCatching {
            val job = generator().generate(jobDocument)
            to.writeText(job.lines.joinToString("\n") + "\n")
            log("Saved G-code to ${to.name} (${job.lines.size} lines, about ${formatDuration(job.estimatedSeconds)})")
        }.onFailure { lastError = it.message }
    }

    /** A G-code generator wired to the AWT imaging and text engines. */
    fun generator(): GCodeGenerator = GCodeGenerator(profile, AwtImaging, AwtTextShaper)

    // Burn preview — the image as it would actually be lasered. Cached per
    // item, rendered in the background whenever a relevant setting changes.

    /** Cache key capturing everything that changes the burn output. */
    fun previewKey(item: JobItem): String? {
        val content = item.content as? ItemContent.Image ?: return null
        val layer = document.layer(item.layerID) ?: return null
        // Tone adjustments (brightness etc.) change the burn, so they're in the key.
        return "${item.id}-${content.data.size}-${content.adjustments.hashCode()}-${layer.dither}-${layer.threshold}-${layer.lineInterval}-${(item.width * 10).toInt()}x${(item.height * 10).toInt()}"
    }

    /** The burn preview bitmap for an image item, kicking off an async render if the cache is stale/empty. */
    fun burnPreview(item: JobItem): GrayBitmap? {
        val key = previewKey(item) ?: return null
        burnPreviews[key]?.let { return it }
        // Repeated calls while a render runs don't launch another one.
        if (key in previewsInFlight) return null
        // previewKey returned non-null, so content is an Image.
        val content = item.content as ItemContent.Image
        val layer = document.layer(item.layerID) ?: return null
        previewsInFlight.add(key)
        scope.launch {
            val bmp = withContext(Dispatchers.Default) { burnPreviewBmp(layer, item, content) }
            // Cleared even when the render yields null, so the next call can try again.
            previewsInFlight.remove(key)
            if (bmp != null) {
                // Drop stale entries for this item, then cache the fresh one.
                burnPreviews.keys.filter { it.startsWith(item.id) }.forEach { burnPreviews.remove(it) }
                burnPreviews[key] = bmp
            }
        }
        return null // not ready yet
    }

    val hasUnsavedChanges: Boolean
        get() = document.items.isNotEmpty() && document != savedDocument

    fun connect() {
        // A second Connect while a search is running is ignored, so only one search runs at a
        // time.
        if (connectionState == ConnectionState.Searching) return
        // The state is set before the coroutine starts, so a click arriving before it runs still
        // sees Searching.
        connectionState = ConnectionState.Searching
        scope.launch {
            // A faked network laser (dev/test) is probed at its given host:port first.
            val faked = System.getProperty("velnezo.fakeLaser")?.split(":")
                ?.let { if (it.size == 2) MachineDetector.detectNetwork(listOf(it[0] to it[1].toInt())) else null }
            // A faked laser that answered skips the detection loop entirely, and the baud stays
            // 115200.
            var found = faked
            // Only a serial detection changes this baud, and the log names the baud only when it
            // differs from 115200.
            var baud = 115200
            // Try serial detection, then the network, up to three times with a 1.5 s wait
            // between attempts, stopping as soon as a laser is found.
            repeat(3) { attempt ->
                if (found != null) return@repeat
                // The first attempt runs at once, so three failed attempts add at most 3 s of
                // waiting.
                if (attempt > 0) delay(1500)
                SerialTransport.detect()?.let {
                    found = it.first
                    baud = it.second
                }
                // The network is probed only when no serial port answered in this attempt.
                if (found == null) found = MachineDetector.detectNetwork()
            }
            val m = found ?: run {
                // Nothing answered. A present serial port means the laser is plugged in but
                // silent, so that case is reported along with the described ports.
                val present = SerialTransport.candidatePorts().isNotEmpty()
                if (present) {
                    LaserReporter.send(
                        prefs, LaserReport(LaserReport.Event.NO_ANSWER, ports = SerialTransport.describedPorts())
                    )
                }
                connectionState = ConnectionState.Failed(
                    if (present) "The laser is plugged in but didn't answer. If CutLabX, " +
                        "LightBurn or LaserGRBL is open, close it: only one app can talk to " +
                        "the laser at a time. Otherwise switch the laser off and on, then " +
                        "click Connect."
                    else "No laser found. Check the USB cable (or join the laser's Wi-Fi) " +
                        "and that the laser is switched on."
                )
                return@launch
            }
            // A host:port address is a network laser; anything else is a serial port.
            val conn = if (":" in m.port && !m.port.startsWith("/")) {
                val (h, p) = m.port.split(":"); GrblConnection.tcp(h, p.toInt())
            } else SerialTransport.connection(m.port, baud)
            // Laser events are handled on the app scope.
            conn.onEvent = { e ->
                scope.launch { connectHandle(e) }
            }
            // Any throw from here to the end of the block, including from the commit steps, closes
            // the link and fails the connect.
            runCatching {
                withContext(Dispatchers.IO) { connectOpen(conn) }
                conn.awaitStatus(MachineDetector.statusWaitSeconds)
                // An empty line goes out first; its failure is ignored.
                runCatching { conn.send("", 1.0) }
                // The build line is optional: on failure drop the unanswered request and go on.
                val buildInfo = runCatching { conn.buildInfo(4.0) }
                if (buildInfo.isFailure) conn.forgetUnanswered()
                val settings = runCatching { conn.settings(6.0) }.getOrElse {
                    // Unreadable settings only fail the connect when detection saw a build line;
                    // otherwise the connect goes on with empty settings.
                    conn.forgetUnanswered()
                    if (m.buildInfo.isNotEmpty()) throw it
                    GrblSettings()
                }
                // Commit to this laser: store everything, select the laser and go Connected.
                connection = conn
                portPath = m.port
                recognised = m.recognised
                hideAddLaserBanner = false
                laserSettings = settings
                laserBuildInfo = m.buildInfo
                // A recognised laser always uses the detected profile. Otherwise the user's chosen
                // laser wins, and the detected profile is used when none is chosen.
                val pick = if (m.recognised) m.profile else chosenLaser ?: m.profile
                useLaser(pick)
                setupWarnings = settings.setupProblems
                connectionState = ConnectionState.Connected
                // Network links get a silence limit once the handshake is done.
                if (conn.isNetwork) conn.silenceLimit = 10.0
                // Polling starts only after the state is Connected and any silence limit is set.
                conn.startPolling()
                log(
                    "Connected: ${profile.displayName} on ${m.port}" +
                        if (baud != 115200) " at $baud baud" else ""
                )
                reportLaser(LaserReport.Event.CONNECTED)
                clearLeftoverOffsets(conn)
                // Paint the persisted material onto the newly applied profile.
                applyMaterial()
            }.onFailure {
                // Close the half-open link and show why the connect failed.
                conn.shutdown()
                connectionState = ConnectionState.Failed(it.message ?: "Couldn't connect.")
            }
        }
    }

    fun disconnect() {
        jobTask?.cancel()
        connection?.let {
            it.onEvent = null
            it.shutdown()
        }
        connection = null
        connectionState = ConnectionState.Disconnected
        status = null
        homedThisSession = false
    }

    internal fun handle(e: GrblEvent) {
        when (e) {
            is GrblEvent.Status -> {
                status = e.status
                // Only fills in a generic message when none is set, so the specific text from an
                // Alarm event is not overwritten by later status reports.
                if (e.status.state == GrblStatus.State.ALARM && alarmMessage == null) {
                    alarmMessage = "The machine is locked. Click Home to unlock it."
                }
            }
            is GrblEvent.Alarm -> {
                alarmMessage = GrblCodes.alarm(e.code)
                // An alarm loses the machine's position, so it must be homed again before burning.
                homedThisSession = false
            }
            is GrblEvent.Message -> {
                // A startup banner means the controller reset and lost its home.
                if (e.text.startsWith("Grbl ")) homedThisSession = false
            }
            is GrblEvent.Console -> log(e.line, e.sent)
            GrblEvent.Disconnected -> {
                // Read before connectionState is overwritten below, so the alert appears only when
                // a live connection dropped, not when a connect attempt failed.
                val wasConnected = connectionState == ConnectionState.Connected
                // Detaching the listener first means this connection's events no longer reach
                // handle.
                connection?.let {
                    it.onEvent = null
                    it.shutdown()
                }
                connection = null
                status = null
                homedThisSession = false
                connectionState = ConnectionState.Failed("The laser was disconnected.")
                jobState = JobState.Idle
                if (wasConnected) showDisconnectedAlert = true
            }
        }
    }

    /** Scrollback cap: the console only keeps the most recent 500 lines. */
    fun log(text: String, sent: Boolean = false) {
        console += ConsoleLine(text, sent)
        // Drops the oldest lines: at 501 lines, removeRange(0, 1) removes one line, leaving 500.
        if (console.size > 500) console.removeRange(0, console.size - 500)
    }

    fun applyFix(problem: GrblSettings.SetupProblem) {
        val conn = connection ?: return
        val fix = problem.fix ?: return
        scope.launch { sendFix(conn, fix) }
    }

    /**
     * Clears a work offset left on the laser by another program, which would shift every burn,
     * and logs it only when one was actually cleared.
     */
    private suspend fun clearLeftoverOffsets(conn: GrblConnection) {
        // A null result means no offset was cleared, so nothing is logged.
        val offsets = conn.clearLeftoverWorkOffsets() ?: return
        log(
            "Cleared a work offset (X %.1f mm, Y %.1f mm) left on the laser by another program. It shifted every burn by that much; burns now land where you place them."
                .format(Locale.ROOT, offsets.x, offsets.y),
        )
    }

    fun home() {
        scope.launch { homeAndWait() }
    }

    /**
     * Whether the current machine still needs homing: only machines that support homing can
     * need it, and only until they have been homed this session.
     */
    val needsHome: Boolean get() = profile.supportsHoming && !homedThisSession

    /**
     * Home, and wait for it to finish. Returns true once the laser knows where it is.
     * Without a connection, or while a home is already running, returns whether the
     * machine was homed this session; returns false if homing failed.
     */
    suspend fun homeAndWait(showFocusTip: Boolean = true): Boolean {
        val conn = connection ?: return homedThisSession
        // A second caller while homing is running does not send another home; it gets the current
        // homed flag instead.
        if (homing) return homedThisSession
        alarmMessage = null
        homing = true
        return try {
            conn.send("\$H", 60.0)
            homedThisSession = true
            clearLeftoverOffsets(conn)
            // The flag is stored before the guide is shown, so the focus guide appears once per
            // user, not once per session.
            if (showFocusTip && !prefs.getBoolean("seenFocusGuide", false)) {
                prefs.putBoolean("seenFocusGuide", true)
                showFocusGuide = true
            }
            true
        } catch (e: Exception) {
            lastError = e.message
            false
        } finally {
            homing = false
        }
    }

    fun homeThenBurn(continuing: Boolean = false) {
        scope.launch {
            if (needsHome) {
                log("Homing first, so the burn lands where you placed it\u2026")
                // If homing failed, the burn is not started.
                if (!homeAndWait(false)) return@launch
            }
            if (continuing) continueInterrupted() else startJob()
        }
    }

    fun setAimOffset(dx: Double, dy: Double) {
        aimOffset = dx to dy
        prefs.putDouble("aimOffsetX", dx)
        prefs.putDouble("aimOffsetY", dy)
    }

    /** Forgets the measuring mark and the saved aim correction. */
    fun resetAim() {
        aimMarkAt = null
        setAimOffset(0.0, 0.0)
    }

    /** Streams [lines] as a framing job and calls [done] once they have all been sent. */
    fun runAimJob(lines: List<String>, done: () -> Unit) {
        // With no connection, nothing streams and done is never called.
        val conn = connection ?: return
        jobState = JobState.Framing
        jobTask = scope.launch {
            runCatching { conn.stream(lines) }
                .onSuccess { done() }
                .onFailure { lastError = it.message }
            // Runs after success or failure because runCatching catches the error, so the state
            // always returns to Idle; done runs only on success.
            jobState = JobState.Idle
        }
    }

    fun setFaintPowerPercent(v: Double) {
        faintPower = v; prefs.putDouble("faintPower", v)
    }

    fun setFrameSpeedFeed(v: Double) {
        frameSpeed = v; prefs.putDouble("frameSpeed", v)
    }

    fun setAlwaysFaint(v: Boolean) {
        alwaysFaintFrame = v; prefs.putBoolean("alwaysFaintFrame", v)
    }

    fun setSkipFaint(v: Boolean) {
        skipFaintWarning = v; prefs.putBoolean("skipFaintWarning", v)
    }

    fun frameButton() {
        if (alwaysFaintFrame) faintFrame() else frame()
    }

    /** Frame this job's bounds with a very low laser power. */
    fun faintFrame() {
        // The action passed here is the one to run once the infrared check is confirmed; it also
        // marks the faint-frame warning as seen. A false return stops the frame.
        if (!infraredCheck { faintFrameWarned = true; frame(faint = true) }) return
        // The warned flag is not persisted, so the confirmation shows at most once per AppState
        // unless skipFaintWarning is set.
        if (skipFaintWarning || faintFrameWarned) { frame(faint = true); return }
        // Confirming sets the warned flag so later faint frames skip this dialog.
        confirmLaserOn = "Frame with a faint laser line" to { faintFrameWarned = true; frame(faint = true) }
    }

    /**
     * Jog by [dx]/[dy] at [feed]. Allowed only while connected and not busy.
     */
    fun jog(dx: Double, dy: Double, feed: Double = 1500.0) {
        val conn = connection ?: return
        if (isBusy) return
        scope.launch { sendJog(conn, dx, dy, feed) }
    }

    fun zAxisMode(mode: ZAxisMode) { zAxisMode = mode; prefs.put("zAxisMode", mode.name) }

    /** Whether to expose Z jog/focus controls for the connected machine. */
    val hasZ: Boolean
        get() {
            if (!isConnected) return false
            return ZFocus.hasZ(laserSettings, zAxisMode)
        }

    /** Jog the Z axis by [dz] at the focus feed taken from the laser settings. */
    fun jogZ(dz: Double) {
        val conn = connection ?: return
        // Unlike XY jog, Z jog is also refused while homing.
        if (isBusy || homing || !hasZ) return
        val cmd = ZFocus.jogCommand(dz, ZFocus.feed(laserSettings))
        scope.launch { sendJogZ(conn, cmd) }
    }

    /** Trace the outline of the job with the laser off, or faintly on when [faint] is set. */
    fun frame(faint: Boolean = false) {
        val conn = connection ?: run { showNotConnectedAlert = true; return }
        // On failure the check is given a retry that reopens faint framing, and this call stops.
        if (faint && !infraredCheck { frame(true) }) return
        if (needsHome) {
            scope.launch {
                log("Homing first, so the frame shows the right place\u2026")
                // Framing runs again only if homing succeeded.
                if (homeAndWait(false)) frame(faint)
            }
            return
        }
        if (isBusy) return
        val gen = generator()
        // Only the first validation problem is reported.
        gen.validate(jobDocument).firstOrNull()?.let {
            lastError = it.description
            return
        }
        jobState = JobState.Framing
        jobTask = scope.launch {
            var doc = jobDocument
            var sx = 0.0
            var sy = 0.0
            val all = designBounds
            // Shift the design by the aim offset, kept within the work area.
            if (!faint && all != null && (abs(aimOffset.first) >= 0.25 || abs(aimOffset.second) >= 0.25)) {
                // The design moves opposite to the aim offset, limited so its bounds stay inside
                // the work area. With minX 5 and an X offset of 10, sx is clamped to -5. Offsets
                // under 0.25 on both axes leave the design unshifted.
                sx = clamp(-aimOffset.first, -all.minX, profile.workWidth - all.maxX)
                sy = clamp(-aimOffset.second, -all.minY, profile.workHeight - all.maxY)
                doc = doc.copy(items = doc.items.map { it.copy(x = it.x + sx, y = it.y + sy) })
            }
            // Park the head over the middle of the burn box afterwards.
            val park = burnBox?.let {
                // Locale.ROOT keeps a dot as the decimal separator, so G-code stays valid in any
                // locale.
                String.format(Locale.ROOT, "G0 X%.2f Y%.2f", it.midX + sx, it.midY + sy)
            } ?: "G0 X0 Y0"
            runCatching {
                conn.stream(
                    gen.frame(doc, if (faint) faintPower else null, frameSpeed.takeIf { it > 0.0 }) + park,
                )
            }.exceptionOrNull()?.let { lastError = it.message }
            // Reached after a failed stream too, so the state never stays at Framing.
            jobState = JobState.Idle
        }
    }

    /** Carry on the interrupted burn from where it genuinely stopped. */
    fun continueInterrupted() {
        // The checklist flag is cleared before any early return.
        checklistContinues = false
        val rec = interrupted ?: return
        val conn = connection ?: run { showNotConnectedAlert = true; return }
        if (isBusy) return

        // After a power cut the laser may not know where it is, so it must be homed
        // before the burn is picked up again.
        if (profile.supportsHoming && !homedThisSession) {
            lastError = "Home the laser first, so the burn picks up exactly where it stopped."
            return
        }

        // Any exception while planning is treated the same as having no plan.
        val plan = runCatching {
            JobResume.plan(journal.lines(), rec.confirmed, rec.lastX, rec.lastY)
        }.getOrNull()
        if (plan == null) {
            lastError = "This burn can't be continued. Start it again from the beginning."
            // A burn that cannot be planned is discarded so Continue stops offering it.
            forgetInterrupted()
            return
        }

        // Cutting at " (continued" stops suffixes piling up, so "Sign (continued from 40%)"
        // becomes "Sign (continued from 70%)".
        val name = rec.name.substringBefore(" (continued") +
            " (continued from ${(plan.fractionDone * 100).toInt()}%)"
        log(
            "Continuing ${rec.name} from ${(plan.fractionDone * 100).toInt()}% " +
                "(line ${plan.fromIndex}). A few millimetres may burn twice; that's on purpose, so there's no gap.",
        )
        // Time only what is actually left.
        runLines(conn, plan.lines, name, false, jobEstimate * (1.0 - plan.fractionDone))
    }

    /** Throw the interrupted-burn record away. */
    fun forgetInterrupted() {
        journal.clear()
        interrupted = null
    }

    fun startJob(laserOff: Boolean = false) {
        val conn = connection ?: run { showNotConnectedAlert = true; return }
        if (isBusy) return
        if (!laserOff && needsProToBurn &&
            !requirePro("Burning photos is part of VelneZo Pro. You can still preview them free."))
            return
        // The retry calls startJob with its default, which always means a real burn.
        if (!laserOff && !infraredCheck { startJob() }) return
        val generator = generator()
        val job = try {
            generator.generate(jobDocument)
        } catch (e: Throwable) {
            lastError = e.message
            return
        }
        val lines = if (laserOff) GCodeGenerator.laserOff(job.lines) else job.lines
        val label = if (laserOff) "Test run (laser off)" else "Job"
        for (w in generator.warnings(jobDocument)) log("Note: $w")

        // A new burn replaces any interrupted one.
        if (!laserOff && interrupted != null) forgetInterrupted()

        // A laser-off rehearsal keeps its own label rather than the file's name.
        runLines(conn, lines, if (laserOff) label else (file?.nameWithoutExtension ?: label), laserOff, job.estimatedSeconds)
    }

    private fun runLines(conn: GrblConnection, lines: List<String>, label: String, laserOff: Boolean, estimateSeconds: Double) {
        jobState = JobState.Running(0, lines.size)
        jobStarted = System.currentTimeMillis()
        this.jobEstimate = estimateSeconds
        log("$label: ${lines.size} lines, about ${formatDuration(estimateSeconds)}")
        // List each enabled layer that has items, with its power, speed and passes.
        for (layer in document.layers) {
            if (!layer.enabled || document.items.none { it.layerID == layer.id }) continue
            log("  ${layer.name}: ${layer.powerPercent.roundToInt()}% at ${layer.speed.roundToInt()} mm/min, ${layer.passes} pass${if (layer.passes == 1) "" else "es"}")
        }
        jobTask = scope.launch {
            runCatching {
                if (conn.isNetwork) {
                    // Over the network the job is uploaded to the laser's SD card and run from
                    // there; this side only watches its status.
                    val host = conn.path.substringBefore(":")
                    log("Sending the job to the laser's SD card…")
                    conn.silenceLimit = 0.0 // no silence limit during the upload
                    try {
                        OnboardJob.upload(host, lines)
                    } finally {
                        // Restored even when the upload throws.
                        conn.silenceLimit = 10.0
                    }
                    OnboardJob.start(conn)
                    log("Running from the laser's SD card.")
                    // Poll the status once a second until the machine is idle again after having
                    // run, or after 20 s without ever seeing it run.
                    var sawRun = false
                    val runStart = System.currentTimeMillis()
                    while (isActive) {
                        delay(1_000)
                        val s = status
                        if (s == null) {
                            // With no status and no connection the burn is failed. With the
                            // connection still there, it keeps waiting for a status.
                            if (connection == null) throw IllegalStateException(
                                "Lost touch with the laser during the burn. It carries on by itself from its " +
                                "SD card; if it stopped, it may have lost power. Reconnect, then Home before " +
                                "burning again."
                            )
                            continue
                        }
                        val p = s.sdProgress
                        when {
                            p != null -> {
                                sawRun = true
                                // sdProgress is treated as a fraction and scaled to thousandths,
                                // so 0.437 becomes Running(437, 1000).
                                setRunningProgress(this@AppState, (p * 1000).toInt(), 1000)
                            }
                            s.state == GrblStatus.State.RUN || s.state == GrblStatus.State.HOLD -> sawRun = true
                            // Leave only when idle after having seen the job run, or after 20 s
                            // without ever seeing it run, so a job that never starts doesn't leave
                            // this loop polling forever.
                            s.state == GrblStatus.State.IDLE && (sawRun || System.currentTimeMillis() - runStart > 20_000) -> break
                        }
                    }
                } else {
                // Record the job first so an interrupted burn can be continued.
                if (!laserOff) {
                    // Journaled before the first line is sent, so even an early interruption can
                    // be continued.
                    journal.begin(label, lines)
                    interrupted = null
                }
                // Lines sent so far, shared with the saver.
                val burning = AtomicInteger(0)
                // Saves progress in the background while streaming (not for laser-off runs).
                val saver = if (laserOff) null else scope.launch(Dispatchers.IO) {
                    saveJournal(this@AppState, conn, burning)
                }
                try {
                    conn.stream(lines) { sent, total ->
                        burning.set(sent)
                        scope.launch { setRunningProgress(this@AppState, sent, total) }
                    }
                } finally {
                    // The saver stops whether streaming succeeds or fails.
                    saver?.cancel()
                }
                // Cleared only when streaming finished without throwing. After a failure the
                // journal still holds the job for the continue offer below.
                if (!laserOff) journal.clear()
                }
                // A missing start time counts from 0.
                val seconds = (System.currentTimeMillis() - (jobStarted ?: 0L)) / 1000.0
                log("$label finished in ${formatDuration(seconds)}.")
                if (!laserOff) {
                    if (burnShout) Resources.playShout()
                    reportLaser(LaserReport.Event.BURNED)
                    maybeAskAlternativeTo()
                }
            }.onFailure {
                // A cancellation from stop() is not shown as an error.
                if (it !is CancellationException) lastError = it.message
                if (!laserOff && it !is CancellationException && stoppedByUser.not()) {
                    reportLaser(LaserReport.Event.BURN_FAILED, it.message)
                }
                // If the journal still holds the job, offer to continue it.
                if (!laserOff && !conn.isNetwork && journal.load() != null && !stoppedByUser) {
                    interrupted = journal.load()
                    log("The burn stopped at about ${interrupted?.percentDone}%. Leave the material where it is: reconnect, Home, then Continue burn.")
                }
            }
            // Cleared after every run, whatever its outcome, so the next job's failure is reported
            // again.
            stoppedByUser = false
            jobState = JobState.Idle
        }
    }

    fun pause() {
        connection?.feedHold()
        // Saved before the state becomes Paused, which would otherwise lose the counts.
        pausedProgress = jobState
        jobState = JobState.Paused
    }

    fun resume() {
        connection?.resume()
        if (jobState == JobState.Paused) {
            // Restores the line counts saved by pause(). If pause() came while nothing was
            // running, this gives Running(0, 0). A resume while not paused leaves the state as it
            // is.
            jobState = pausedProgress as? JobState.Running ?: JobState.Running(0, 0)
        }
    }

    fun stop() {
        // When nothing is running there is no soft reset: the laser is only switched off
        // and the machine keeps its homed state.
        if (!isMoving) {
            connection?.sendWithoutWaiting("M5") // make sure the laser is off
            log("Stop: nothing is running. The laser is off and still homed.")
            return
        }
        // Set before cancelling, so the failure handler sees it and neither reports the failure
        // nor offers to continue.
        stoppedByUser = true
        journal.clear() // a user stop leaves nothing to continue
        interrupted = null
        jobTask?.cancel()
        connection?.softReset()
        jobState = JobState.Idle
        // After the reset the machine must be homed again.
        homedThisSession = false
        log("STOPPED — laser off. Home before the next job.")
    }

    /**
     * Null when generating the G-code throws.
     */
    val estimate: String? get() = runCatching { formatDuration(generator().generate(jobDocument).estimatedSeconds) }.getOrNull()

    /** A trace running in the background, with the time it was started. */
    data class TraceJob(val id: Long, val name: String, val started: Long = System.currentTimeMillis())

    /** How a job item is burned. */
    enum class BurnAs(val label: String) {
        FILL("Fill"),
        OUTLINE("Outline"),
        CUT("Cut"),
        GUIDE("Guide"),
    }
    /** Sets the corner radius, never below zero. */
    private fun withCornerRadius(radius: Double, item: JobItem) =
        item.copy(cornerRadius = max(0.0, radius))

    /** Centers the item on the machine's work area. */
    private fun withCenteredOnBed(item: JobItem) = item.copy(
        x = (profile.workWidth - item.width) / 2,
        y = (profile.workHeight - item.height) / 2,
    )

    /**
     * % keeps the sign, so 350 + 20 gives 10 but -30 stays -30.
     */
    private fun withRotation(degrees: Double, item: JobItem) =
        item.copy(rotation = (item.rotation + degrees) % 360.0)

    private fun withFlip(horizontal: Boolean, item: JobItem) =
        if (horizontal) item.copy(flipX = !item.flipX) else item.copy(flipY = !item.flipY)

    /**
     * Swaps in new text, font and style on a text item and resizes its box so the new outlines
     * keep the scale the old ones had. An auto-named item is renamed after the new text.
     */
    private fun withSelectedText(style: TextStyle?, newText: String, fontName: String, item: JobItem): JobItem {
        val st = style ?: item.textStyle
        val old = (item.content as? ItemContent.Text) ?: return item
        // Only a default or text-derived name follows the text; a name the user set is kept.
        val rename = if (item.name == "Text" || item.name == textName(old.text)) textName(newText) else item.name
        val base = item.copy(
            name = rename,
            content = ItemContent.Text(newText, fontName),
            textStyle = st,
        )
        // Text on a path: scale by the old outline's width ratio and shift by the change in the outline's offset.
        if (st.onPath != null && item.textStyle.onPath != null) {
            val from = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, old.text, old.fontName, item.textStyle))
            val to = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, newText, fontName, st))
            if (from.isNull || to.isNull || from.width <= 0.0) return base
            // Example: item 50 wide over an old outline 100 wide gives k = 0.5, so a new outline
            // 120 wide becomes 60.
            val k = item.width / from.width
            return base.copy(
                x = item.x + (to.minX - from.minX) * k,
                y = item.y + (to.minY - from.minY) * k,
                width = to.width * k,
                height = to.height * k,
            )
        }
        // Empty text is measured as a single space; if that still has no height, only text, font
        // and style change.
        val natural = Shapes.bounds(Shapes.styledText(AwtTextShaper, newText.ifEmpty { " " }, fontName, 100.0, st))
        if (natural.isNull || natural.height <= 0.0) return base
        val from = Shapes.bounds(Shapes.styledText(AwtTextShaper, old.text.ifEmpty { " " }, old.fontName, 100.0, item.textStyle))
        // && binds tighter than ||. When neither old nor new style is curved, height is kept and
        // width follows the new text's aspect, so height 20 with natural bounds 200×50 gives width
        // 80. The negated > test also treats a NaN height as unusable.
        return if (st.curve == 0.0 && item.textStyle.curve == 0.0 || from.isNull || !(from.height > 0.0)) {
            base.copy(width = item.height * natural.width / natural.height)
        } else {
            val k = item.height / from.height
            base.copy(width = natural.width * k, height = natural.height * k)
        }
    }


    private fun withBurnAs(id: String, item: JobItem): JobItem = item.copy(layerID = id)

    private fun TraceJob.matchesTraceId(id: Long): Boolean = this.id == id

    /** Edits kept for a photo: its original bytes and the versions derived from it. */
    internal class PhotoEdits(var original: ByteArray, val baseName: String) {
        var cutout: ByteArray? = null
        var removed: Boolean = false
        var laserReady: Boolean = false
        val enhanced = mutableMapOf<Boolean, ByteArray>()
    }

    companion object {
        const val SAVE_IS_PRO = "Saving designs is part of VelneZo Pro. You can still adjust power and speed and burn for free."
        const val EXPORT_SVG_IS_PRO = "Exporting SVG (your design at real size, for LightBurn, Cricut, Inkscape and others) is part of VelneZo Pro."
        const val EXPORT_GCODE_IS_PRO = "Exporting G-code (the finished job, to run from LightBurn or a memory card) is part of VelneZo Pro."
        /**
         * The preference key that burnShout is read from and saved under.
         */
        const val BURN_SHOUT_KEY = "burnShout"
        const val DESIGN_EXTENSION = "laserjob"

        val openableTypes = listOf("laserjob", "svg", "png", "jpg", "jpeg", "bmp", "gif", "webp", "tif", "tiff")
    }
}


/** Length of a polyline, including the closing segment when it is closed. */
private fun polylineLength(p: Polyline): Double {
    // A closed polyline repeats its first point. The square (0,0),(10,0),(10,10),(0,10) is 40 long
    // closed and 30 open. No points or one point gives 0.
    val pts = if (p.closed) p.points + p.points.take(1) else p.points
    return (1 until pts.size).sumOf { hypot(pts[it].x - pts[it - 1].x, pts[it].y - pts[it - 1].y) }
}

/**
 * Power and speed for a test card: the material's preset for the mode if there is one,
 * otherwise the first document layer with that mode.
 */
private fun presetFor(mat: String?, state: AppState, mode: LayerMode): Pair<Double, Double>? {
    // The preset wins when a material is named and has one. Otherwise the first layer with the
    // mode is used, and null comes back when there is none.
    mat?.let { name -> state.preset(name, mode)?.let { return it.powerPercent to it.speed } }
    return state.document.layers.firstOrNull { it.mode == mode }?.let { it.powerPercent to it.speed }
}
