package com.velnezo.desktop

import androidx.compose.runtime.MutableState
import com.velnezo.core.Document
import com.velnezo.core.FreeArt
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Layer
import com.velnezo.core.LayerMode
import com.velnezo.core.MachineProfile
import com.velnezo.desktop.platform.AwtImaging
import java.util.prefs.Preferences

class AppState(
    private val prefs: Preferences,
    private val pro: ProState,
    private val materialState: MutableState<String?>,
    private val myMaterialsState: MutableState<List<SavedMaterial>>
) {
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

    var material: String?
        get() = materialState.value
        private set(value) { materialState.value = value }

    /** Whether the chosen material marks light, so photos burn as a negative. */
    val materialMarksLight: Boolean
        get() = material?.let { isLightMarking(this, it) } ?: false

    var myMaterials: List<SavedMaterial>
        get() = myMaterialsState.value
        set(list) { myMaterialsState.value = list }

    /** One name per material, without repeats. */
    val materialNames: List<String> get() = getAllPresets(this).map { it.material }.distinct()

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
                l.mode == LayerMode.LINE && l.name == "Guide" -> l
                l.mode == LayerMode.LINE && l.name == "Outline" -> {
                    val p = preset(this, name, LayerMode.FILL)
                    // Without a fill preset for this material, the Outline keeps its own settings.
                    if (p != null) l.copy(powerPercent = p.powerPercent, speed = p.speed, passes = 1) else l
                }
                else -> preset(this, name, l.mode)?.let { l.applying(it) } ?: l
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
            if (l.mode == LayerMode.LINE && l.name == "Guide") l
            else {
                val outline = l.mode == LayerMode.LINE && l.name == "Outline"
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
            if (l.mode == LayerMode.LINE && l.name == "Guide") l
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

    private fun editSelected(change: (JobItem) -> JobItem) {
        // With nothing selected, or the selection gone, this does nothing.
        selectedItem?.let { updateItem(change(it)) }
    }
}
