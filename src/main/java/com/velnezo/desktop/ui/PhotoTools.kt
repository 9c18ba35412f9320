package com.velnezo.desktop.ui

import com.velnezo.core.DitherMethod
import com.velnezo.core.ImageAdjustments
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState
import com.velnezo.desktop.bedPaths
import com.velnezo.desktop.getSelectedItems
import com.velnezo.desktop.isMultiSelection

/**
 * Null means no fixed ratio; others are first over second number, e.g. 4 : 3 gives 1.333.
 */
private val RATIOS: List<Pair<String, Double?>> = listOf(
    "Free" to null,
    "Square" to 1.0,
    "4 : 3" to 4.0 / 3.0,
    "3 : 4" to 3.0 / 4.0,
    "3 : 2" to 3.0 / 2.0,
    "2 : 3" to 2.0 / 3.0,
    "5 : 7" to 5.0 / 7.0,
)

/** The photo and the mask shapes for a selection of exactly one photo plus one or more shapes. */
val AppState.maskParts: Pair<JobItem, List<JobItem>>?
    get() {
        val sel = getSelectedItems()
        val photo = sel.filter { it.content is ItemContent.Image }
        val shapes = sel.filter { it.content !is ItemContent.Image }
        // Two or more photos, or no shapes, give null.
        return if (photo.size == 1 && shapes.isNotEmpty()) Pair(photo[0], shapes) else null
    }

val AppState.canMask: Boolean get() = maskParts != null

/** Mask the photo to the selected shape(s). The photo stays an image. */
fun AppState.maskSelection() {
    val (photo, shapes) = maskParts ?: return
    // Open paths and paths under three points cannot enclose an area, so they are dropped; one
    // shape may add several paths, as text does.
    val paths = shapes.flatMap { bedPaths(it) }.filter { it.closed && it.points.size >= 3 }
    if (paths.isEmpty()) { lastError = "Mask needs a closed shape, like a circle, a heart or text."; return }
    updateItem(photo.copy(clip = photo.unitClip(paths)))
    // Leaves only the photo selected; the mask shapes themselves are not changed here.
    setSelection(setOf(photo.id), photo.id)
}

/** The single selected photo, if that is what is selected. */
val AppState.selectedPhoto: JobItem?
    get() = selectedItem?.takeIf { !isMultiSelection() && it.content is ItemContent.Image }

/** Remove the mask of the selected photo. */
fun AppState.removeMask() {
    val p = selectedPhoto ?: return
    if (p.clip != null) updateItem(p.copy(clip = null))
}

/** The selected photo's adjustments, or null. */
val AppState.photoAdjustments: ImageAdjustments?
    get() = (selectedItem?.content as? ItemContent.Image)?.adjustments

/** Change the selected photo's adjustments. */
fun AppState.adjustPhoto(change: (ImageAdjustments) -> ImageAdjustments) {
    val item = selectedItem ?: return
    val img = item.content as? ItemContent.Image ?: return
    // Keeps the image data and replaces only the adjustments, on the one selected item.
    updateItem(item.copy(content = ItemContent.Image(img.data, change(img.adjustments))))
}

/** The selected photo's layer dither, or null. */
val AppState.photoDither: DitherMethod?
    get() = selectedPhoto?.let { document.layer(it.layerID)?.dither }

/** Set the dither of the selected item's layer. */
fun AppState.setPhotoDither(d: DitherMethod) {
    val item = selectedItem ?: return
    val layer = document.layer(item.layerID) ?: return
    // Dither is stored on the layer, so this changes every item on that layer.
    updateLayer(layer.copy(dither = d))
}
