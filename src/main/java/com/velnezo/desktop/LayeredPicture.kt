/*
 * Turns one selected photo plus closed outlines drawn over it into a stack of sheets.
 * layeredPictureSelection picks the inputs and also drives canMakeLayeredPicture.
 * makeLayeredPicture gets the photo's edge from pictureEdge and asks Sheets.layeredPicture for
 * each sheet's engrave and cut areas. It then replaces the photo and outlines with, per sheet, a
 * clipped photo copy and a cut outline in one named group, and selects the new items.
 */
package com.velnezo.desktop

import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LayerMode
import com.velnezo.core.Point2
import com.velnezo.core.Polyline
import com.velnezo.core.Shapes
import com.velnezo.core.Sheets
import com.velnezo.core.Trace
import com.velnezo.core.newId
import com.velnezo.desktop.platform.AwtImaging
import com.velnezo.desktop.platform.AwtShapeOps

/**
 * The single selected photo and the other selected items that have a closed outline,
 * or null if there is not exactly one photo or no such outline.
 */
val AppState.layeredPictureSelection: Pair<JobItem, List<JobItem>>?
    get() {
        val chosen = selectedItems
        // singleOrNull gives null for zero or for two or more images, so either case yields no
        // selection.
        val photo = chosen.filter { it.content is ItemContent.Image }
            .singleOrNull() ?: return null
        val outlines = chosen.filter {
            // An item counts only if it has a closed path with at least three points; the photo
            // itself is excluded by id.
            it.id != photo.id && bedPaths(it).any { p -> p.closed && p.points.size >= 3 }
        }
        if (outlines.isEmpty()) return null
        return photo to outlines
    }

val AppState.canMakeLayeredPicture: Boolean get() = layeredPictureSelection != null

/** The picture's silhouette on the bed (its transformed box if tracing fails or finds nothing). */
fun pictureEdge(photo: JobItem): List<Polyline> {
    val img = photo.content as? ItemContent.Image
    val mask = img?.let { AwtImaging.alphaMask(it.data, 1200, true) }
    val traced = mask?.let {
        runCatching { Trace.silhouette(it) }.getOrNull()
    }
    // Falls back to the box when the content is not an image, no mask is made, tracing throws
    // (caught by runCatching) or tracing finds nothing.
    if (mask != null && !traced.isNullOrEmpty()) {
        // The mask's height-to-width ratio goes along so the traced shape can be placed on the
        // photo's bed area.
        return Trace.onBed(traced, mask.height.toDouble() / mask.width, photo)
    }
    // The photo's four box corners, in order, mapped through its transform.
    val corners = listOf(
        Point2(photo.x, photo.y),
        Point2(photo.x + photo.width, photo.y),
        Point2(photo.x + photo.width, photo.y + photo.height),
        Point2(photo.x, photo.y + photo.height),
    ).map { photo.transform(it) }
    return listOf(Polyline(corners, closed = true))
}

fun AppState.makeLayeredPicture() {
    val (photo, outlines) = layeredPictureSelection ?: run {
        lastError = "Select the photo and the outlines you drew on it (Shift-click), then Make sheets."
        return
    }
    val edge = pictureEdge(photo)
    val sheets = Sheets.layeredPicture(
        edge, outlines.map { bedPaths(it) }, AwtShapeOps,
    )
    // Fewer than two sheets is treated as no overlap, and the document is left unchanged.
    if (sheets.size < 2) {
        lastError = "The outlines don't overlap the picture. Draw them on top of the parts " +
            "that should stand out."
        return
    }
    val layer = layerID(LayerMode.LINE)
    val replaced = (outlines.map { it.id } + photo.id).toSet()
    // New items go where the first replaced item was, or at the end if none is found; for items
    // [a, photo, b, outline], insertAt is 1 and kept is [a, b].
    val insertAt = document.items.indexOfFirst { it.id in replaced }
        .let { if (it < 0) document.items.size else it }
    val keptItems = document.items.filter { it.id !in replaced }.toMutableList()
    val made = mutableListOf<JobItem>()
    var doc = document
    for (s in sheets) {
        val group = newId()
        // The photo, clipped to this sheet's engrave area.
        made += photo.copy(
            id = newId(),
            name = "Sheet ${s.sheet} picture",
            groupID = group,
            sheet = s.sheet,
            clip = photo.unitClip(s.engrave),
        )
        val bb = Shapes.bounds(s.cut)
        // A cut with null bounds gets no outline item, only the clipped picture.
        if (!bb.isNull) {
            made += JobItem(
                layerID = layer,
                name = "Sheet ${s.sheet} outline",
                content = ItemContent.Shape(Shapes.normalised(s.cut)),
                x = bb.minX, y = bb.minY,
                width = bb.width.coerceAtLeast(.01), height = bb.height.coerceAtLeast(.01),
                groupID = group, sheet = s.sheet,
            )
        }
        // doc carries the group names added so far through the loop, and the final copy keeps
        // them.
        doc = doc.withGroupName(group, "Sheet ${s.sheet}")
    }
    keptItems.addAll(insertAt.coerceAtMost(keptItems.size), made)
    // sheetCount can grow here but never shrinks.
    document = doc.copy(items = keptItems, sheetCount = maxOf(doc.sheetCount, sheets.size))
        .prunedGroupNames()
    sheetFilter = null
    sheetIssues = emptyList()
    // made is not empty here, since there are at least two sheets and each adds a picture copy.
    setSelection(made.map { it.id }.toSet(), made.first().id)
    log("Made ${sheets.size} sheets, back to front. Click a sheet's eye in the Sheets " +
        "list to see and burn just that one.")
}
