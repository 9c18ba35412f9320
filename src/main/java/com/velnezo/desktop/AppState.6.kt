package com.velnezo.desktop

import com.velnezo.core.ArtLibrary
import com.velnezo.core.ImageAdjustments
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.LayerMode
import com.velnezo.core.SVGImporter
import com.velnezo.core.Shapes
import com.velnezo.core.newId
import com.velnezo.desktop.platform.AwtImaging
import com.velnezo.desktop.platform.AwtTextShaper
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the open document and its selection.
 */
class AppState {

    companion object {
        val openableTypes = listOf("svg", "png", "jpg", "jpeg", "gif", "bmp", "heic", "heif")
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
            .firstOrNull { it.mode == mode && (mode != LayerMode.LINE || it.name !in listOf("Outline", "Guide")) }
            ?.let { return it.id }
        addLayer(mode)
        // This relies on addLayer appending the new layer at the end.
        return document.layers.last().id
    }

    private fun append(item: JobItem) {
        document = document.copy(items = document.items + item)
        setSelection(item.id)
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

    fun setCornerRadius(r: Double) = editSelected { it.copy(cornerRadius = r) }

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
        if (h > maxH) { h = maxH.toDouble(); w = h * pw / ph }
        if (w > maxW) { w = maxW.toDouble(); h = w * ph / pw }
        append(JobItem(
            name = name, layerID = layerID(LayerMode.IMAGE),
            content = ItemContent.Image(data, ImageAdjustments(materialMarksLight = materialMarksLight)),
            x = 10.0, y = 10.0, width = w, height = h,
        ))
    }

    fun addMascot() = addSVG(Resources.mascotSvg, "VelneZo mascot")

    fun addSVG(data: ByteArray, name: String) {
        val design = runCatching { Svg.import_(data) }.getOrElse { lastError = it.message; return }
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

    fun centerSelectionOnBed() = editSelected {
        it.copy(x = (profile.workWidth - it.width) / 2, y = (profile.workHeight - it.height) / 2)
    }

}
