package com.velnezo.desktop

import androidx.compose.runtime.mutableStateListOf
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LayerMode
import com.velnezo.core.Puzzle
import com.velnezo.core.Rect
import com.velnezo.core.Shapes
import com.velnezo.core.Trace
import com.velnezo.core.newId
import com.velnezo.desktop.platform.AwtImaging
import com.velnezo.desktop.platform.AwtShapeOps
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState {
    /**
     * SupervisorJob keeps one failed job from cancelling the others, and Main keeps state changes
     * on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val photoEdits = mutableMapOf<String, PhotoEdits>()
    val traceJobs = mutableStateListOf<TraceJob>()
    private var nextTraceId = 1L

    enum class BurnAs(val label: String) {
        FILL("Fill"),
        OUTLINE("Outline"),
        CUT("Cut"),
        GUIDE("Guide"),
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
            val result = withContext(Dispatchers.Default) { cleanUpPicture(source) }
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
        val job = traceJobs.firstOrNull { it.id == id } ?: return
        traceJobs.removeAll { it.id == id }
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
                        AwtImaging.trace(content.data, item)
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
        val material = document.items.firstOrNull { it.name == "Material" && burnAs(it) == AppState.BurnAs.GUIDE }
        val selection = getSelectedItems(this).filter { burnAs(it) != AppState.BurnAs.GUIDE }
        val design = document.items.filter { !it.hidden && burnAs(it) != AppState.BurnAs.GUIDE }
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
}
