package com.velnezo.desktop

import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.core.Shapes
import com.velnezo.core.TextStyle
import com.velnezo.desktop.platform.AwtTextShaper
import kotlin.math.max

class AppState {

    /** A trace running in the background, with the time it was started. */
    data class TraceJob(val id: Long, val name: String, val started: Long = System.currentTimeMillis())

    /** How a job item is burned. */
    enum class BurnAs(val label: String) {
        FILL("Fill"),
        OUTLINE("Outline"),
        CUT("Cut"),
        GUIDE("Guide"),
    }
    /** Sets the corner radius, never below zero. */
    private fun AppState.withCornerRadius(radius: Double, it: JobItem) =
        it.copy(cornerRadius = max(0.0, radius))

    /** Centers the item on the machine's work area. */
    private fun AppState.withCenteredOnBed(it: JobItem) = it.copy(
        x = (profile.workWidth - it.width) / 2,
        y = (profile.workHeight - it.height) / 2,
    )

    /**
     * % keeps the sign, so 350 + 20 gives 10 but -30 stays -30.
     */
    private fun AppState.withRotation(degrees: Double, it: JobItem) =
        it.copy(rotation = (it.rotation + degrees) % 360.0)

    private fun AppState.withFlip(horizontal: Boolean, it: JobItem) =
        if (horizontal) it.copy(flipX = !it.flipX) else it.copy(flipY = !it.flipY)

    /**
     * Swaps in new text, font and style on a text item and resizes its box so the new outlines
     * keep the scale the old ones had. An auto-named item is renamed after the new text.
     */
    private fun AppState.withSelectedText(style: TextStyle?, newText: String, fontName: String, item: JobItem): JobItem {
        val st = style ?: item.textStyle
        val old = (item.content as? ItemContent.Text) ?: return item
        // Only a default or text-derived name follows the text; a name the user set is kept.
        val rename = if (item.name == "Text" || item.name == textName(old.text)) textName(newText) else item.name
        val base = item.copy(
            name = rename,
            content = ItemContent.Text(newText, fontName),
            textStyle = st,
        )
        // Text on a path: scale by the old outline's width ratio and shift by the change in the outline's offset.
        if (st.onPath != null && item.textStyle.onPath != null) {
            val from = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, old.text, old.fontName, item.textStyle))
            val to = Shapes.bounds(Shapes.textAlongPath(AwtTextShaper, newText, fontName, st))
            if (from.isNull || to.isNull || from.width <= 0.0) return base
            // Example: item 50 wide over an old outline 100 wide gives k = 0.5, so a new outline
            // 120 wide becomes 60.
            val k = item.width / from.width
            return base.copy(
                x = item.x + (to.minX - from.minX) * k,
                y = item.y + (to.minY - from.minY) * k,
                width = to.width * k,
                height = to.height * k,
            )
        }
        // Empty text is measured as a single space; if that still has no height, only text, font
        // and style change.
        val natural = Shapes.bounds(Shapes.styledText(AwtTextShaper, newText.ifEmpty { " " }, fontName, 100.0, st))
        if (natural.isNull || natural.height <= 0.0) return base
        val from = Shapes.bounds(Shapes.styledText(AwtTextShaper, old.text.ifEmpty { " " }, old.fontName, 100.0, item.textStyle))
        // && binds tighter than ||. When neither old nor new style is curved, height is kept and
        // width follows the new text's aspect, so height 20 with natural bounds 200×50 gives width
        // 80. The negated > test also treats a NaN height as unusable.
        return if (st.curve == 0.0 && item.textStyle.curve == 0.0 || from.isNull || !(from.height > 0.0)) {
            base.copy(width = item.height * natural.width / natural.height)
        } else {
            val k = item.height / from.height
            base.copy(width = natural.width * k, height = natural.height * k)
        }
    }


    private fun AppState.withBurnAs(id: String, it: JobItem): JobItem = it.copy(id = id)

    private fun TraceJob.matchesTraceId(id: Long): Boolean = this.id == id

    /** Edits kept for a photo: its original bytes and the versions derived from it. */
    private class PhotoEdits(var original: ByteArray, val baseName: String) {
        var cutout: ByteArray? = null
        var removed: Boolean = false
        var laserReady: Boolean = false
        val enhanced = mutableMapOf<Boolean, ByteArray>()
    }

    companion object {
        val openableTypes = listOf("svg", "dxf", "stl", "obj", "png", "jpg", "jpeg", "bmp")
    }
}
