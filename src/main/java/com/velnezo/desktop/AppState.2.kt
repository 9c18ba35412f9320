package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.Document
import com.velnezo.core.GrayBitmap
import com.velnezo.core.GrblConnection
import com.velnezo.core.JobItem
import com.velnezo.core.MachineProfile
import com.velnezo.core.Point2
import com.velnezo.core.VectorPath
import com.velnezo.core.ZAxisMode
import java.util.prefs.Preferences
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * App-wide state of the desktop app.
 */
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

    var file by mutableStateOf<java.io.File?>(null)

    // Burn / machine config
    var laserWatts by mutableStateOf(prefs.getDouble("laserWatts", 7.0))
        private set
    /**
     * Properties are initialised in declaration order, so laserWatts is already read from prefs
     * when this profile is built.
     */
    var profile by mutableStateOf(MachineProfile.artilumeT1.withLaser(laserWatts))
        private set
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
    var setupWarnings by mutableStateOf<List<String>>(emptyList())

    // Hardware knowledge & laser check
    var recognised by mutableStateOf(false)
    val laserCheck = LaserCheck(prefs)
    val updates = Updates(prefs, scope)
    var whatsNew by mutableStateOf<Pair<String, String>?>(null)  // (version, text) when updated
    /** Page to offer on alternativeto.net, or null. */
    var alternativeToUrl by mutableStateOf<String?>(null)
    private var alternativeToAsked = false

    /** Shows the My laser drawer. */
    var showMyLaser by mutableStateOf(false)
    var hideAddLaserBanner by mutableStateOf(false)
    var chosenLaserID by mutableStateOf<String?>(prefs.get("chosenLaser", null))   // user-chosen
    var laserSettings: LaserSettings? by mutableStateOf(null)

    var shareLaserInfo by mutableStateOf(LaserReporter.enabled(prefs))

    // Advanced burn preferences, remembered between launches.
    var burnShout by mutableStateOf(prefs.getBoolean("burnShout", true))

    private var laserBuildInfo: String? = null

    var connection: GrblConnection? = null
    private var infraredWarned = false
    var confirmInfrared by mutableStateOf<(() -> Unit)?>(null)

    // Job
    var jobStateValue by mutableStateOf<JobState>(JobState.Idle)
        private set
    /** When the running burn started, and the job's estimated duration. */
    var jobStarted: java.time.Instant? by mutableStateOf(null); private set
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
    private var startPackFilling = false
    var showMaterialTest by mutableStateOf(false)
    /** Shows the add-text dialog. */
    var showAddText by mutableStateOf(false)

    private var jobTask: Job? = null

    var homing by mutableStateOf(false)

    val pro = ProState(prefs)
    var paywallReason by mutableStateOf<String?>(null)
    var showPaywall by mutableStateOf(false)
    var trialReminder by mutableStateOf<String?>(null)

    var material by mutableStateOf<Material?>(null)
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
    private var lastStencil: Pair<List<JobItem>, List<JobItem>>? = null

    var editingPoints by mutableStateOf<String?>(null)
    var selectedNodes by mutableStateOf<Set<Int>>(emptySet())
    var selectedSegment by mutableStateOf<Int?>(null)
    private var editHover: Point2? = null
    private var editCache: Pair<JobItem, List<VectorPath>>? = null
    private var pointReach = 1.0

    var sheetFilter by mutableStateOf<String?>(null)
    var sheetIssues by mutableStateOf<List<String>>(emptyList())
    var designOn by mutableStateOf(prefs.getBoolean("designMode", false))

    private val photoEdits = mutableMapOf<String, PhotoEdits>()
    var removingBackground by mutableStateOf<String?>(null)
    var croppingPhotoID by mutableStateOf<String?>(null)
    var enhancingPhoto by mutableStateOf<String?>(null)
    val traceJobs = mutableStateListOf<TraceJob>()
    private var nextTraceId = 0L
    private var fitTurnedMaterial = false
    private val MATERIAL_GUIDE = "Material"

    var pendingDesignFile by mutableStateOf<java.io.File?>(null)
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
    var confirmLaserOn by mutableStateOf<(() -> Unit)?>(null)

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

    companion object {
        const val SAVE_IS_PRO = "Saving designs is part of VelneZo Pro. You can still adjust power and speed and burn for free."
        const val EXPORT_SVG_IS_PRO = "Exporting SVG (your design at real size, for LightBurn, Cricut, Inkscape and others) is part of VelneZo Pro."
        /**
         * This must stay the same key that burnShout reads from prefs above.
         */
        const val BURN_SHOUT_KEY = "burnShout"
        const val DESIGN_EXTENSION = "laserjob"

        val openableTypes = listOf("laserjob", "svg", "png", "jpg", "jpeg", "bmp", "gif", "webp", "tif", "tiff")
    }
}
