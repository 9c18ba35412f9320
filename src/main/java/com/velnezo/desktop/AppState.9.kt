package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.ItemContent
import com.velnezo.core.Layer
import com.velnezo.core.LayerMode
import com.velnezo.core.Rect
import com.velnezo.core.Shapes
import com.velnezo.core.cropped
import com.velnezo.desktop.platform.AwtImaging
import com.velnezo.desktop.platform.AwtShapeOps
import com.velnezo.desktop.platform.BackgroundRemoval
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState {
    /**
     * The main scope brings each job back to the UI thread after its background step, so Compose
     * state is set there.
     */
    private val scope: CoroutineScope = MainScope()

    /** The photo item currently in crop mode, or null. */
    var croppingPhotoID: String? by mutableStateOf(null)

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
            cropped(item, unit).copy(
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

    /** The status line of a running cleanup, or null. */
    var enhancingPhoto: String? by mutableStateOf(null)
        private set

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
                val cleaned = withContext(Dispatchers.Default) { cleanUpPicture(source) }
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

    enum class BurnAs(val label: String) {
        FILL("Fill"), OUTLINE("Outline"), CUT("Cut"), GUIDE("Guide"),
    }

    /** The layer id a burn choice goes to; the Outline and Guide line layers are created on demand. */
    fun layerIDFor(choice: BurnAs): String =
        when (choice) {
            BurnAs.FILL -> layerID(LayerMode.FILL)
            BurnAs.CUT -> layerID(LayerMode.LINE)
            // Reuses an existing line layer named "Outline"; otherwise adds one to the document,
            // so this call may change the document.
            BurnAs.OUTLINE ->
                document.layers.firstOrNull { it.mode == LayerMode.LINE && it.name == "Outline" }?.id
                    ?: run {
                        // Start from the material's fill power and speed, if there is one.
                        val base = material?.let { preset(it, LayerMode.FILL) }
                        val layer = Layer(
                            name = "Outline", mode = LayerMode.LINE,
                            powerPercent = base?.powerPercent ?: 60.0, speedMmMin = base?.speed ?: 3000.0,
                            passes = 1,
                        )
                        document = document.copy(layers = document.layers + layer)
                        layer.id
                    }
            BurnAs.GUIDE ->
                document.layers.firstOrNull { it.mode == LayerMode.LINE && it.name == "Guide" }?.id
                    ?: run {
                        val layer = Layer(
                            name = "Guide", mode = LayerMode.LINE,
                            powerPercent = 0.0, speedMmMin = 3000.0, output = false,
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

    /** The edit trail per photo item id. */
    private val photoEdits = mutableMapOf<String, PhotoEdits>()

    /** The status line of a running background removal, or null when idle. */
    var removingBackground: String? by mutableStateOf(null)
        internal set

    /** Whether the photo item with this id has its background removed. */
    fun backgroundRemoved(id: String): Boolean = photoEdits[id]?.removed ?: false

    /** Turn background removal on or off for the selected photo. */
    fun setBackgroundRemoved(on: Boolean) {
        if (on && !requirePro("One-tap background removal is part of VelneZo Pro.")) {
            return
        }
        val item = selectedItem ?: return
        if (item.content !is ItemContent.Image) return
        val original = (item.content as ItemContent.Image).data
        val edits = photoEdits.getOrPut(item.id) { PhotoEdits(original, item.name) }
        edits.removed = on
        // Remove at most once per photo, asynchronously.
        if (on && edits.cutout == null) {
            if (removingBackground != null) return
            removingBackground =
                if (BackgroundRemoval.isDownloaded()) {
                    "Removing the background…"
                } else {
                    "Downloading the background remover (47 MB, once)…"
                }
            scope.launch {
                val result = withContext(Dispatchers.Default) {
                    // Download and model failures come back as a failed result instead of escaping
                    // the coroutine.
                    runCatching {
                        // Works from the untouched original, not from the image currently shown.
                        BackgroundRemoval.removedBackground(edits.original) {
                            removingBackground = "Downloading the background remover… $it%"
                        }
                    }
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
}
