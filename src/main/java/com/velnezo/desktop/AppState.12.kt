package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.Document
import com.velnezo.core.DocumentJson
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LayerMode
import com.velnezo.core.MaterialTest
import com.velnezo.core.Rect
import com.velnezo.core.Shapes
import java.io.File

class AppState {
    enum class BurnAs(val label: String) {
        FILL("Fill"),
        OUTLINE("Outline"),
        CUT("Cut"),
        GUIDE("Guide"),
    }

    /** Whether the last fit placed the material rotated by 90 degrees. */
    var fitTurnedMaterial = false
        private set

    /** Name of the guide item that outlines the material on the bed. */
    private val MATERIAL_GUIDE: String

    /** A design file waiting to replace the current, non-empty design. */
    var pendingDesignFile by mutableStateOf<File?>(null)

    fun insertMaterialTest(given: MaterialTest) {
        // Line tests still get fill starting settings from the machine profile.
        val test = if (given.mode == LayerMode.LINE)
            given.copy(settings = profile.startingSettings(LayerMode.FILL)) else given
        val (w, h) = test.size
        // Centred on the work area and pinned to the origin when larger than the bed.
        document = test.document(
            maxOf(0.0, (profile.workWidth - w) / 2),
            maxOf(0.0, (profile.workHeight - h) / 2),
        )
        setSelection(null)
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
                    power = 0.0,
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
        setSelection(null)
        file = null
        applyMaterial()
        if (hadItems) log("Cleared. Undo (Ctrl+Z) brings it back.")
    }

    fun deleteSelection() {
        val ids = selectedIDs
        document = document.copy(items = document.items.filter { it.id !in ids })
        setSelection(null)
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
                setSelection(null)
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
}
