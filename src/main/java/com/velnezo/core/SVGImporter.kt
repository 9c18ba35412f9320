package com.velnezo.core

/**
 * When the values are equal, x is returned.
 */
internal fun <T : Comparable<T>> lesserOf(x: T, y: T): T {
    return if (y < x) y else x
}

/**
 * When the values are equal, y is returned.
 */
internal fun <T : Comparable<T>> greaterOf(x: T, y: T): T {
    return if (y >= x) y else x
}

private fun isSpace(c: Char, newlines: Boolean): Boolean {
    return c == '\t' ||
        c.category == CharCategory.SPACE_SEPARATOR ||
        (newlines && (
            (c in '\n'..'\r') ||
                c == '\u0085' ||
                c == '\u2028' ||
                c == '\u2029'
            ))
}

internal fun String.trimSpaces(newlines: Boolean = false): String {
    val s = this
    var startIndex = 0
    var endIndex = s.length - 1
    var startFound = false
    // An all-space or empty string ends with startIndex past endIndex and returns "".
    while (startIndex <= endIndex) {
        if (!startFound) {
            if (isSpace(s[startIndex], newlines)) startIndex += 1
            else startFound = true
        } else if (isSpace(s[endIndex], newlines)) {
            endIndex -= 1
        } else {
            break
        }
    }
    return s.substring(startIndex, endIndex + 1)
}

internal fun String.splitNonEmpty(
    maxSplits: Int = Int.MAX_VALUE,
    isSeparator: (Char) -> Boolean
): List<String> {
    val s = this
    val result = mutableListOf<String>()
    if (maxSplits == 0 || s.isEmpty()) {
        if (s.isNotEmpty()) result += s
        return result
    }
    var start = 0
    var end = 0
    while (end < s.length) {
        if (isSeparator(s[end])) {
            // Empty pieces are dropped and do not count toward maxSplits.
            val wasEmpty = start == end
            if (!wasEmpty) result += s.substring(start, end)
            start = end + 1
            end = start
            // The remainder keeps its leading separators: ("a,,b", 1) gives ["a", ",b"].
            if (!wasEmpty && result.size == maxSplits) break
        } else {
            end += 1
        }
    }
    if (start != s.length) result += s.substring(start)
    return result
}

/**
 * Imports SVG into design paths, split into per-paint layers and shifted so
 * the design starts at the origin. Skipped text elements are counted and
 * surfaced.
 */
object SVGImporter {

    data class Result(
        val paths: List<Polyline>,
        val widthMM: Double,
        val heightMM: Double,
        val skippedText: Int,
        /** Design split by paint — engrave or line work. */
        val parts: List<Part> = emptyList(),
    )

    /**
     * A group of same-paint paths imported as one design layer. `color` is an
     * exact #rrggbb swatch; `colorName` describes it in words.
     */
    data class Part(
        val paths: List<Polyline>,
        val engrave: Boolean,
        val color: String,
        val colorName: String,
    )

    /** Step used when flattening curves. */
    const val flattenStep = 0.1
    /** Upper bound on segments per flattened curve. */
    const val maxSegmentsPerCurve = 4000

    sealed class ImportError private constructor(message: String) : Exception(message) {
        data class NotSVG(val root: String) : ImportError("The file isn't an SVG (root element is <$root>).")
        data class NoGeometry(val skippedText: Int) : ImportError(
            if (skippedText > 0)
                "The SVG has no importable shapes — it contains $skippedText text element(s). " +
                "Convert text to paths/outlines in your design app first."
            else "The SVG has no importable shapes (paths, rectangles, circles, lines or polygons).",
        )
        data class InvalidXML(val detail: String) : ImportError("The file isn't valid SVG/XML: $detail")
    }

    /** Parse [data] as SVG/XML and return design paths normalized to the origin. */
    @Throws(ImportError::class)
    fun importSVG(data: ByteArray): Result {
        val root = SVGTreeParser.parse(data)
        if (root.name != "svg") throw ImportError.NotSVG(root.name)

        val walker = SVGWalker(root).also { it.run() }

        // Split the design by paint; if that yields nothing, fall back to
        // one black line layer built from all walked paths.
        var parts = sortByPaint(walker.painted)
        // Reached when no painted set yields a layer, for example when every shape is white-filled
        // without a stroke.
        if (parts.isEmpty()) {
            val geometry = walker.output.filter { p -> p.points.size > 1 }
            val all = removeDuplicates(geometry)
            if (all.isNotEmpty()) parts = listOf(Part(all, false, "#000000", "black"))
        }
        val allPaths = parts.flatMap { p -> p.paths }
        // skippedText lets the message suggest converting text to paths.
        if (allPaths.isEmpty()) throw ImportError.NoGeometry(walker.skippedText)

        // Normalize so the design starts at the origin, shifting every part as a
        // whole so the layers keep their relative alignment.
        val b = Shapes.bounds(allPaths)
        parts = parts.map { p ->
            Part(
                paths = p.paths.map { ln ->
                    Polyline(ln.points.map { pt -> Point2(pt.x - b.minX, pt.y - b.minY) }, ln.closed)
                },
                engrave = p.engrave,
                color = p.color,
                colorName = p.colorName,
            )
        }

        // Combined list of all parts' paths, de-duplicated after the shift.
        val paths = removeDuplicates(parts.flatMap { p -> p.paths })
        // Width and height come from the bounds taken before the shift, which doesn't change them.
        return Result(paths, b.width, b.height, walker.skippedText, parts)
    }

    /**
     * Sort painted path sets into engrave (non-white fill) vs line work and
     * group each side by paint. Engrave layers come first, darkest first, then
     * the line-work layers. Nearly-white fills aren't engraved; such paths are
     * kept only when they have a stroke. Each Part is de-duplicated on its own.
     */
    internal fun sortByPaint(painted: List<Pair<List<Polyline>, SVGWalker.Paint>>): List<Part> {
        val fillGroups = LinkedHashMap<String, MutableList<Polyline>>()
        val strokeGroups = LinkedHashMap<String, MutableList<Polyline>>()
        for ((raw, paint) in painted) {
            // Paths with fewer than two points have no length to draw.
            val ps = raw.filter { p -> p.points.size > 1 }
            if (ps.isEmpty()) continue
            val fillRgb = SVGColor.rgb(paint.fill ?: "black") // SVG default fill = black
            val strokeRgb = SVGColor.rgb(paint.stroke)
            // A white or near-white fill with no parseable stroke matches no branch, so the path
            // is dropped.
            if (fillRgb != null && !SVGColor.isWhite(fillRgb)) {
                fillGroups.getOrPut(SVGColor.hex(fillRgb)) { mutableListOf() }.addAll(ps)
            } else if (strokeRgb != null) {
                strokeGroups.getOrPut(SVGColor.hex(strokeRgb)) { mutableListOf() }.addAll(ps) // line work
            } else if (fillRgb == null) {
                strokeGroups.getOrPut("#000000") { mutableListOf() }.addAll(ps) // no fill colour and no stroke → black outline
            }
        }
        // Darkest engrave first, then each line-work paint layer.
        val parts = mutableListOf<Part>()
        // sortedBy is stable, so fills of equal lightness keep their first-seen order. Stroke
        // layers keep insertion order from the LinkedHashMap.
        for (hex in fillGroups.keys.sortedBy { h -> SVGColor.lightness(h) }) {
            parts.add(Part(removeDuplicates(fillGroups.getValue(hex)), true, hex, SVGColor.name(hex)))
        }
        for (hex in strokeGroups.keys) {
            parts.add(Part(removeDuplicates(strokeGroups.getValue(hex)), false, hex, SVGColor.name(hex)))
        }
        return parts
    }

    /**
     * Drop polylines that repeat an earlier one, in either direction and, for
     * closed ones, from any starting point. Coordinates are compared at 0.01
     * resolution.
     */
    internal fun removeDuplicates(paths: List<Polyline>): List<Polyline> {
        val seen = HashSet<String>()
        val out = mutableListOf<Polyline>()
        // add returns false for a repeated key, so the first occurrence wins and input order is
        // kept.
        for (p in paths) if (seen.add(key(p))) out.add(p)
        return out
    }

    // Rotates the list so that it starts at its smallest element.
    private fun rotatedToMin(pts: List<String>): List<String> {
        if (pts.isEmpty()) return pts
        var m = 0
        // Strict comparison keeps the first of equal points. Points compare as strings, which only
        // needs to be consistent, not numeric.
        for (i in 1 until pts.size) if (pts[i] < pts[m]) m = i
        return pts.subList(m, pts.size) + pts.subList(0, m)
    }

    /**
     * Builds a canonical key: each coordinate is scaled by 100 and rounded, so (1.234, 5.678)
     * becomes "123,568". Closed paths start at their smallest point, and the smaller of the
     * forward and reversed strings is kept, so direction and start point don't change the key. The
     * "c"/"o" suffix keeps an open path from matching a closed one with the same points.
     */
    private fun key(p: Polyline): String {
        val q = 100.0
        val fwd = p.points.map { pt -> "${(pt.x * q).roundedHalfAwayFromZero().toLong()},${(pt.y * q).roundedHalfAwayFromZero().toLong()}" }
        val fpts = if (p.closed) rotatedToMin(fwd) else fwd
        val f = fpts.joinToString(";")
        val rev = fpts.reversed()
        val rpts = if (p.closed) rotatedToMin(rev) else rev
        val r = rpts.joinToString(";")
        return lesserOf(f, r) + if (p.closed) "c" else "o"
    }
}
