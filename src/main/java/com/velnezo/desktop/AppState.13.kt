package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.Document
import com.velnezo.core.DocumentJson
import com.velnezo.core.GCodeGenerator
import com.velnezo.core.GrayBitmap
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.SvgExporter
import com.velnezo.core.newId
import com.velnezo.core.relinkingText
import com.velnezo.desktop.platform.AwtImaging
import com.velnezo.desktop.platform.AwtTextShaper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState(
    private val scope: CoroutineScope
) {
    companion object {
        // File formats the app opens and imports.
        val openableTypes = listOf("GbrnBdgr", "bbdesign", "lbrn2", "svg", "dxf", "png", "jpg", "jpeg")
    }

    val burnPreviews = mutableStateMapOf<String, GrayBitmap>()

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
            if (selectedOnly) selectedIDs else null, AwtTextShaper, AwtImaging::exportSvgSource)
        runCatching { to.writeText(svg) }.onFailure { lastError = "Couldn't save the SVG: ${it.message}" }
    }

    // G-code — the finished, ready-to-run job, as plain text. Pro-gated.

    fun exportGCode(to: File) {
        if (!requirePro("Exporting G-code (the finished job, to run from LightBurn or a memory card) is part of VelneZo Pro.")) return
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
        return "${item.id}-${content.data.size}-${content.adjustments.hashCode()}-${layer.dither}-${layer.lineInterval}-${(item.width * 10).toInt()}x${(item.height * 10).toInt()}"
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
            val bmp = withContext(Dispatchers.Default) { renderBurnPreview(layer, item, content) }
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

    private val previewsInFlight = mutableSetOf<String>()

    // The user's saved work — what "Save" writes. Edits mark the work unsaved.
    private var savedDocument: Document by mutableStateOf(document)

    val hasUnsavedChanges: Boolean
        get() = document.items.isNotEmpty() && document != savedDocument

    var askQuit by mutableStateOf(false)
}
