package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.GrblStatus
import com.velnezo.core.LaserReport
import com.velnezo.core.MachineProfile
import com.velnezo.desktop.ui.TourStop
import java.util.prefs.Preferences

/**
 * Observable app state: the UI reads it and redraws when it changes. Choices
 * about this machine (laser, laser watts, checklist) are remembered in [prefs].
 */
class AppState {
    private val prefs: Preferences = Preferences.userNodeForPackage(AppState::class.java)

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

    var infraredWarned = false

    /** The action waiting for the infrared warning to be confirmed, or null. */
    var confirmInfrared by mutableStateOf<(() -> Unit)?>(null)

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
    var jobStarted by mutableStateOf<Long?>(null)
    var jobEstimate by mutableStateOf(0.0)
    var lastError by mutableStateOf<String?>(null)

    val console = mutableStateListOf<ConsoleLine>()

    var showStartChecklist by mutableStateOf(false)
    var skipBurnChecklist by mutableStateOf(false)
        private set

    /** Remembers whether the burn checklist is skipped. */
    fun skipChecklist(skip: Boolean) {
        skipBurnChecklist = skip
        prefs.putBoolean("skipBurnChecklist", skip)
    }

    var showBurnPreview by mutableStateOf(false)
    var showDisconnectedAlert by mutableStateOf(false)
    var showNotConnectedAlert by mutableStateOf(false)
    var askClear by mutableStateOf(false)
    var tourStop by mutableStateOf<TourStop?>(null)
    var showFitToMaterial by mutableStateOf(false)
    var showPackPieces by mutableStateOf(false)
    var startPackFilling = false
    var showMaterialTest by mutableStateOf(false)
    var showAddText by mutableStateOf(false)
    var homing by mutableStateOf(false)
        private set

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

    val pro = ProState()
    /** Why [showPaywall] is open, naming what the person asked to unlock. */
    var paywallReason by mutableStateOf<String?>(null)
    var showPaywall by mutableStateOf(false)

    /** True for Pro; otherwise opens the paywall with [reason] and returns false. */
    fun requirePro(reason: String): Boolean {
        if (pro.isPro) return true
        paywallReason = reason
        showPaywall = true
        return false
    }

    /** Transient gentle reminder, e.g. "6 days left in your Pro trial". */
    var trialReminder by mutableStateOf<String?>(null)
}
