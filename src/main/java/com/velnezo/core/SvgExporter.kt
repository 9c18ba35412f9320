package com.velnezo.core

import java.util.Base64
import java.util.Locale

/**
 * Exports a document as SVG. Coordinates are bed mm with Y flipped (bed Y-up -> SVG Y-down,
 * 1 unit = 1 mm). Each layer is a `<g>` in its own color from [palette]. Fill-mode layers are
 * exported as evenodd-filled paths, other layers as thin strokes. Images are embedded base64
 * under the item's transform.
 */
object SvgExporter {

    val palette: List<String> = listOf(
        "#FF9400", "#007AFF", "#B052DE", "#33C759", "#FFCC00",
        "#FF3B30", "#33BFE6", "#FF5499", "#A3855E", "#00998C",
        "#99D933", "#D933D9", "#CCA640", "#5957D6", "#66E6BF",
        "#992633", "#8C8C26", "#80BFFF", "#FF8066", "#B399FF"
    )

    /**
     * Layer id -> palette color. The first layer of each mode gets that mode's home color; every
     * other layer takes the next palette color not yet in use (wrapping once all are taken).
     */
    fun layerColors(document: Document): Map<String, String> {
        val taken = HashSet<Int>()
        val out = HashMap<String, Int>()
        val home = mapOf(LayerMode.FILL to 0, LayerMode.LINE to 1, LayerMode.IMAGE to 2)
        val firstOfKind = HashSet<LayerMode>()
        for (layer in document.layers) {
            // add is true only for the first layer of each mode, so only that layer gets the
            // mode's home color.
            if (firstOfKind.add(layer.mode)) {
                home[layer.mode]?.let {
                    out[layer.id] = it
                    taken.add(it)
                }
            }
        }
        var next = 0
        for (layer in document.layers) {
            if (out.containsKey(layer.id)) continue
            // Skip colors already in use. Once every palette color is taken, the size guard stops
            // the skipping, so extra layers reuse colors in order instead of looping forever.
            while (taken.contains(next % palette.size) && taken.size < palette.size) next++
            out[layer.id] = next % palette.size
            taken.add(next % palette.size)
            next++
        }
        return out.mapValues { palette[it.value] }
    }

    fun export(
        document: Document,
        bedWidth: Double,
        bedHeight: Double,
        profile: MachineProfile,
        only: Set<String>? = null,
        textShaper: TextShaper = { _, _, _ -> emptyList() },
        toPNG: (ByteArray) -> ByteArray? = { null }
    ): String {
        val gen = GCodeGenerator(profile, textShaper = textShaper)
        val colors = layerColors(document)
        val sb = StringBuilder()
        val w = bedWidth
        val h = bedHeight
        // SVG Y grows downward, so with a 300 mm bed, bed point (10, 20) becomes "10,280".
        fun svg(p: Point2) = "${num(p.x)},${num(h - p.y)}"
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\" ")
        sb.append("width=\"${num(w)}mm\" height=\"${num(h)}mm\" viewBox=\"0 0 ${num(w)} ${num(h)}\">\n")
        sb.append("<!-- Made with VelneZo. 1 unit = 1 mm. -->\n")

        for (layer in document.layers) {
            val items = document.items.filter {
                // Layer ids match case-insensitively. Hidden items are left out, and so are items
                // outside only when it is given.
                it.layerID.equals(layer.id, ignoreCase = true) && !it.hidden && (only == null || only.contains(it.id))
            }
            // A layer with nothing to draw produces no group.
            if (items.isEmpty()) continue
            val colorHex = colors[layer.id] ?: "#000000"
            sb.append("<g id=\"${attr(layer.name)}\">\n")
            for (item in items) {
                val content = item.content
                if (content is ItemContent.Image) {
                    image(content.data, item, h, toPNG)?.let(sb::append) // nothing when the image can't be embedded
                    continue
                }
                // Editable outline (with the item's transform) for items with nodes or a pen;
                // otherwise the generator's flattened paths.
                val d = StringBuilder()
                val outline = if (item.nodes == null && item.pen == null) null else item.editableOutline
                if (outline != null) {
                    val tf: (Point2) -> Point2 = if (item.isTransformed) item::transform else { p -> p }
                    for (path in outline) {
                        if (path.nodes.size < 2) continue
                        d.append("M").append(svg(tf(path.nodes[0].p)))
                        for (i in 0 until path.segmentCount) {
                            val a = path.nodes[i]; val b = path.nodes[path.next(i)]
                            // A straight segment is used only when both handles are absent.
                            // Otherwise it is a cubic whose missing handle collapses onto its own
                            // anchor.
                            if (a.hOut == null && b.hIn == null) {
                                d.append(" L").append(svg(tf(b.p)))
                            } else {
                                d.append(" C").append(svg(tf(a.hOut ?: a.p))).append(" ")
                                    .append(svg(tf(b.hIn ?: b.p))).append(" ").append(svg(tf(b.p)))
                            }
                        }
                        // The separating space is appended after every path, closed or not.
                        if (path.closed) d.append(" Z"); d.append(" ")
                    }
                } else {
                    for (path in gen.paths(item)) {
                        val pts = path.points
                        if (pts.size < 2) continue
                        d.append("M").append(svg(pts[0]))
                        for (p in pts.drop(1)) d.append(" L").append(svg(p))
                        if (path.closed) d.append(" Z")
                        d.append(" ")
                    }
                }
                if (d.isEmpty()) continue
                val style = if (layer.mode == LayerMode.FILL) {
                    "fill=\"$colorHex\" fill-rule=\"evenodd\" stroke=\"none\""
                } else {
                    // Thin, fixed stroke in user units.
                    "fill=\"none\" stroke=\"$colorHex\" stroke-width=\"0.1\""
                }
                // trim drops the separator left after the last subpath.
                sb.append("<path $style d=\"${d.toString().trim(' ')}\"/>\n")
            }
            sb.append("</g>\n")
        }
        sb.append("</svg>\n")
        return sb.toString()
    }

    /** A single embedded `<image>` for an imported raster, or null if the bytes can't be embedded
     *   (PNG/JPEG passed through unchanged; any other format transcoded via [toPNG]). */
    internal fun image(data: ByteArray, item: JobItem, bedH: Double, toPNG: (ByteArray) -> ByteArray?): String? {
        val (mime, bytes) = embeddable(data, toPNG) ?: return null
        val f = { u: Double, v: Double -> // image-local -> SVG coordinates (bed mm, Y flipped)
            val p = Point2(item.x + u, item.y + item.height - v)
            val q = if (item.isTransformed) item.transform(p) else p
            Point2(q.x, bedH - q.y)
        }
        // Sampling the mapping at the origin and at unit steps in u and v gives the matrix a b c d
        // e f, which is exact only when the transform is affine. An untransformed item at x 10, y
        // 20, height 30 on a 300 mm bed gives "1 0 0 1 10 250".
        val o = f(0.0, 0.0); val ux = f(1.0, 0.0); val vy = f(0.0, 1.0)
        val m = listOf(ux.x - o.x, ux.y - o.y, vy.x - o.x, vy.y - o.y, o.x, o.y).joinToString(" ") { num(it) }
        val href = "data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)
        return "<image x=\"0\" y=\"0\" width=\"${num(item.width)}\" height=\"${num(item.height)}\" " +
            "preserveAspectRatio=\"none\" transform=\"matrix($m)\" xlink:href=\"$href\"/>\n"
    }

    internal fun embeddable(data: ByteArray, toPNG: (ByteArray) -> ByteArray?): Pair<String, ByteArray>? {
        fun startsWith(vararg b: Int) =
            data.size >= b.size && b.indices.all { (data[it].toInt() and 0xFF) == b[it] }
        // PNG signature start and JPEG start-of-image marker; these formats are embedded as-is.
        if (startsWith(0x89, 0x50, 0x4E, 0x47)) return "image/png" to data
        if (startsWith(0xFF, 0xD8, 0xFF)) return "image/jpeg" to data
        // Any other format is transcoded to PNG via toPNG; null if that fails.
        return toPNG(data)?.let { "image/png" to it }
    }

    internal fun num(v: Double): String {
        // Rounds to 3 decimals. Whole results print without a point, and others lose trailing
        // zeros: 5.0 gives "5" and 1.23049 gives "1.23". A non-whole result keeps a nonzero
        // fraction digit, so no bare point is left.
        val r = (v * 1000).roundedHalfAwayFromZero() / 1000.0
        return if (r == r.roundedHalfAwayFromZero()) r.toLong().toString()
        else String.format(Locale.ROOT, "%.3f", r).trimEnd('0')
    }

    /**
     * & is escaped first so the entities added by the later replacements are not escaped again.
     */
    internal fun attr(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
}
