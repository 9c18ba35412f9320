package com.velnezo.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class GCodeGenerator(
    val profile: MachineProfile,
    private val decoder: ImageDecoder = { _, _, _, _ -> null },
    private val textShaper: TextShaper = { _, _, _ -> emptyList() },
) {
    /** How far a scan line runs before/after features to get the laser up to speed (mm). The built-in floor, used when
     *  the profile doesn't declare an `acceleration`. */
    var overscan = 2.5
    var rapidFeed = 6000.0

    /** Overscan at a cut speed. A machine declaring a positive `acceleration` gets v²/2a with a 10% margin plus 0.5 mm,
     *  never below [overscan] nor above 30 mm; otherwise [overscan]. */
    fun overscanAt(speed: Double): Double {
        // A zero or negative acceleration is treated as undeclared.
        val a = profile.acceleration?.takeIf { it > 0 } ?: return overscan
        val v = speed / 60.0
        // Example: 6000 mm/min is 100 mm/s. With a = 1000, 100² / 2000 = 5, then × 1.1 + 0.5 = 6.0
        // mm. The 30 mm cap is applied last, so it wins even over a larger [overscan].
        return min(30.0, max(overscan, (v * v / (2 * a) * 1.1 + 0.5).roundedToPlaces(2)))
    }

    /** Everything that stops a job generating, all at once. */
    fun validate(doc: Document): List<JobProblem> {
        val burnable = doc.burnable
        val problems = mutableListOf<JobProblem>()
        val work = burnable.items.filter { b ->
            val layer = burnable.layer(b.layerID)
            layer != null && layer.enabled
        }
        // With no work there is exactly one problem, and the bounds loop below adds none.
        if (work.isEmpty()) problems.add(whyNothing(doc))
        // The bed is grown by 0.001 mm on each side, so an item lying exactly on an edge still
        // counts as inside.
        val bed = Rect(0.0, 0.0, profile.workWidth, profile.workHeight).insetBy(-0.001, -0.001)
        for (b in work) if (!bed.contains(b.bounds)) problems.add(JobProblem.OutsideWorkArea(b.name))
        return problems
    }

    /** Nothing to burn — say why, so the message points at what to fix. */
    internal fun whyNothing(doc: Document): JobProblem {
        val visible = doc.burnable.items
        // Only disabled layers that actually hold burnable items are listed. A Line layer named
        // "Guide" is never blamed.
        val off = doc.layers.filter { l ->
            !l.enabled && !(l.mode == LayerMode.LINE && l.name == "Guide") &&
                visible.any { it.layerID == l.id }
        }.map { it.name }
        if (off.isNotEmpty()) return JobProblem.LayersOff(off)
        if (doc.items.isNotEmpty() && visible.isEmpty()) return JobProblem.AllHidden
        return JobProblem.Empty
    }

    /** Non-fatal notes: Fill of open (unclosed) paths fills nothing. */
    fun warnings(doc: Document): List<String> {
        val burnable = doc.burnable
        return burnable.items.mapNotNull { b ->
            val layer = doc.layer(b.layerID) ?: return@mapNotNull null
            if (!layer.enabled || layer.mode != LayerMode.FILL) return@mapNotNull null
            val shape = b.content as? ItemContent.Shape ?: return@mapNotNull null
            if (shape.paths.any { !it.closed })
                "“${b.name}” has open lines that a Fill layer can't fill — put it on a Line layer to trace them."
            else null
        }
    }

    fun generate(doc: Document): GeneratedJob {
        val burnable = doc.burnable
        // Only the first problem is thrown.
        validate(doc).firstOrNull()?.let { throw GenerationError(it) }

        val out = GCodeWriter(maxSpindle = profile.maxSpindle, rapidFeed = rapidFeed)
        out.raw("G21")  // metric
        out.raw("G90")  // absolute
        // The laser is switched off before any motion.
        out.raw("M5 S0")

        // Ties keep document order. A mode not in this list gets index −1 and sorts before images.
        val order = listOf(LayerMode.IMAGE, LayerMode.FILL, LayerMode.LINE)
        val layers = burnable.layers.withIndex()
            .filter { it.value.enabled }
            .sortedWith(compareBy({ order.indexOf(it.value.mode) }, { it.index }))
            .map { it.value }

        for (layer in layers) {
            val items = burnable.items.filter { it.layerID.equals(layer.id, ignoreCase = true) }
            if (items.isEmpty()) continue
            out.comment(
                "Layer: ${layer.name} — ${layer.mode.label} ${fmt(layer.powerPercent)}% @ ${fmt(layer.speed)} mm/min × ${layer.passes}",
            )
            if (layer.airAssist) out.raw("M8")
            // M4 is dynamic power, which GRBL laser mode scales with the actual speed. M3 holds
            // the set power.
            out.raw(if (layer.constantPower) "M3 S0" else "M4 S0")

            // Zero or negative passes still run once. Each pass runs every item before the next
            // pass begins.
            val passes = max(1, layer.passes)
            for (pass in 0 until passes) {
                for (b in items) {
                    val content = b.content
                    // An image on a Line layer falls through to emitLines and traces its rim
                    // rectangle.
                    if (content is ItemContent.Image && layer.mode != LayerMode.LINE) {
                        emitImage(content.data, content.adjustments, b, layer, out)
                        continue
                    }
                    // Fill, and Image mode on anything but a shape, hatch; everything else traces its paths.
                    if (layer.mode != LayerMode.LINE && (layer.mode != LayerMode.IMAGE || content !is ItemContent.Shape)) {
                        emitFill(paths(b), layer, layer.scanAngle, out)
                        // Cross-hatch adds a second fill at 90° to the first.
                        if (layer.crossHatch) emitFill(paths(b), layer, layer.scanAngle + 90, out)
                        continue
                    }
                    emitLines(linePaths(b), layer, out)
                }
            }

            out.raw("M5 S0")
            if (layer.airAssist) out.raw("M9")
            if (layer.pauseAfter) {
                out.comment("Paused after ${layer.name} — resume to continue")
                out.raw("M0")
            }
        }

        out.raw("M5 S0")
        // The head returns to the origin with the laser off.
        out.rapid(0.0, 0.0)
        return GeneratedJob(out.lines, out.seconds, burnedBounds(burnable) ?: Rect.ZERO)
    }

    /** Union of the item bounds and image *ink* rectangles of enabled layers, in work coords — where the job burns.
     * Used for framing (an image burning only where it's dark). Null if nothing. */
    fun burnedBounds(doc: Document): Rect? {
        val burnable = doc.burnable
        var bounds: Rect? = null
        fun absorb(r: Rect) { bounds = bounds?.union(r) ?: r }
        for (b in burnable.items) {
            val layer = burnable.layer(b.layerID) ?: continue
            if (!layer.enabled) continue
            val content = b.content
            if (content is ItemContent.Image && layer.mode != LayerMode.LINE) {
                // A blank image adds nothing. An undecodable one counts its whole item bounds.
                absorb(imageInkBounds(content.data, content.adjustments, b, layer) ?: continue)
            } else absorb(b.bounds)
        }
        return bounds
    }

    /** Bounding box of an image's *dark* (would-burn) pixels only — the blank part of a picture burns nothing, so it
     * shouldn't count for bounds/framing. The item's bounds if it can't be decoded; null for a blank image. */
    fun imageInkBounds(data: ByteArray, adjustments: ImageAdjustments, item: JobItem, layer: Layer): Rect? {
        // This is the same minimum step as emitImage, so the framed ink matches what burns.
        val step = max(0.05, layer.lineInterval)
        val (gray, rect) = bedBitmap(data, adjustments, item, step) ?: return item.bounds
        val dithered = Dither.apply(layer.dither, gray, layer.threshold.coerceIn(0, 255))
        var minC = Int.MAX_VALUE; var maxC = -1; var minR = Int.MAX_VALUE; var maxR = -1
        // Only 255 is unburned, so any other value counts as ink.
        for (r in 0 until dithered.height) for (c in 0 until dithered.width) if (dithered[c, r] != 255) {
            if (c < minC) minC = c; if (c > maxC) maxC = c
            if (r < minR) minR = r; if (r > maxR) maxR = r
        }
        if (maxC < 0) return null  // blank image — burns nothing
        val pxW = rect.width / dithered.width
        // Row 0 is the top. For minY 10, height 20 and step 0.1, maxR 49 gives a bottom edge of 10
        // + 20 − 50 × 0.1 = 25.
        return Rect(rect.minX + minC * pxW, rect.minY + rect.height - (maxR + 1) * step, (maxC - minC + 1) * pxW, (maxR - minR + 1) * step)
    }

    /** Trace the job's bounds — a "where will it cut?" pass before a burn.
     *
     * - [lowPowerPercent] null or not positive: the outline with the laser off. Positive: trace with the laser at that
     *   percent, capped to ≤3%.
     * - [feed] null: a laser-off outline runs at rapids and a low-power trace at 3000 mm/min; non-null: at that feed (mm/min).
     *
     * It re-uses [burnedBounds]. An empty document frames nothing, so it returns an empty list. */
    fun frame(doc: Document, lowPowerPercent: Double? = null, feed: Double? = null): List<String> {
        val burnable = doc.burnable
        val b = burnedBounds(burnable) ?: return emptyList()
        val out = GCodeWriter(maxSpindle = profile.maxSpindle, rapidFeed = 3000.0)
        out.raw("G21")
        out.raw("G90")
        out.raw("M5 S0")
        out.rapid(b.minX, b.minY)
        // The corners run anticlockwise from the minimum corner and close back onto it.
        val corners = listOf(Pair(b.maxX, b.minY), Pair(b.maxX, b.maxY), Pair(b.minX, b.maxY), Pair(b.minX, b.minY))
        if (lowPowerPercent != null && lowPowerPercent > 0) {
            val s = out.spindle(min(lowPowerPercent, 3.0)) // capped at 3%
            out.raw("M3 S$s")
            for ((px, py) in corners) out.burn(px, py, s, feed ?: 3000.0)
            out.raw("M5 S0")
        } else if (feed != null) {
            for ((px, py) in corners) out.burn(px, py, 0, feed) // laser off; S0 makes the feed explicit
        } else {
            out.rapid(b.maxX, b.minY)
            out.rapid(b.maxX, b.maxY)
            out.rapid(b.minX, b.maxY)
            out.rapid(b.minX, b.minY) // the corners with the laser off
        }
        return out.lines
    }

    /** World-unit polylines for a job item (shapes/text placed to its box, or its rim if an image). */
    fun paths(item: JobItem): List<Polyline> {
        val local: List<Polyline> = when (val content = item.content) {
            is ItemContent.Shape -> {
                val r = item.cornerRadius
                if (r != null) listOf(Shapes.roundedRectangle(item.frame, r))
                else Shapes.place(content.paths, item.frame)
            }
            is ItemContent.Text -> {
                // Text is shaped at size 100 and then placed into the item frame.
                val stroke = Shapes.styledText(textShaper, content.text, content.fontName, 100.0, item.textStyle)
                Shapes.place(stroke, item.frame)
            }
            is ItemContent.Image -> Shapes.place(Shapes.rectangle(1.0, 1.0), item.frame)
        }
        // Bake the item's transform into the geometry, so a transformed item burns where it is drawn.
        if (!item.isTransformed) return local
        return local.map { Polyline(it.points.map(item::transform), it.closed) }
    }

    // MARK: - Line

    /** [paths] for tracing; text outlines are thinned so kept points lie at least 0.05 mm apart. */
    private fun linePaths(b: JobItem): List<Polyline> = if (b.content is ItemContent.Text) thinned(paths(b)) else paths(b)

    private fun thinned(paths: List<Polyline>, step: Double = 0.05): List<Polyline> = paths.map { p ->
        if (p.points.size < 3) p
        else buildList {
            add(p.points.first())
            // The gap is measured from the last kept point, not the previous original one.
            for (q in p.points.drop(1)) if (hypot(q.x - last().x, q.y - last().y) >= step) add(q)
            // An open path always ends on its true last point. It replaces the last kept point
            // rather than adding a short final step, unless only the first point was kept.
            if (!p.closed && last() != p.points.last()) { if (size > 1) this[lastIndex] = p.points.last() else add(p.points.last()) }
        }.let { if (p.closed && it.size < 3) p else Polyline(it, p.closed) }
    }

    private fun emitLines(paths: List<Polyline>, layer: Layer, out: GCodeWriter) {
        val s = out.spindle(layer.powerPercent)
        for (path in cutOrder(paths)) {
            val start = path.points.firstOrNull() ?: continue
            out.rapid(start.x, start.y)
            for (p in path.points.drop(1)) out.burn(p.x, p.y, s, layer.speed)
            // A closed path burns its closing edge back to the start.
            if (path.closed) out.burn(start.x, start.y, s, layer.speed)
        }
    }

    /** Order a layer's paths so the most deeply nested cut first — a path's depth is how many other closed contours hold
     * its first vertex — so holes cut before the boards they sit in. Same-depth paths run nearest-first from where the
     * previous one ended, to keep the head travel down. Empty paths are dropped. */
    fun cutOrder(paths: List<Polyline>): List<Polyline> {
        val usable = paths.filter { it.points.isNotEmpty() }
        // Depth is judged by the first vertex alone. This takes O(n²) containment tests per layer.
        val depth = usable.map { p -> usable.count { o -> o.closed && o != p && contains(o, p.points[0]) } }
        return buildList {
            // The nearest-first walk starts from the origin, where the previous job ended. Ties go
            // to the earliest path.
            var cursor = Point2(0.0, 0.0)
            for (level in depth.toSet().sortedDescending()) {
                val remaining = usable.zip(depth).filter { it.second == level }.map { it.first }.toMutableList()
                while (remaining.isNotEmpty()) {
                    val i = remaining.indices.minBy { j ->
                        val s = remaining[j].points[0]
                        hypot(s.x - cursor.x, s.y - cursor.y)
                    }
                    val p = remaining.removeAt(i)
                    add(p)
                    // A closed path is traced back to its start, so the head ends there.
                    cursor = if (p.closed) p.points[0] else p.points.last()
                }
            }
        }
    }

    // MARK: - Fill (scanline)

    private fun emitFill(paths: List<Polyline>, layer: Layer, angle: Double, out: GCodeWriter) {
        // Open paths and paths of fewer than three points are never filled.
        val closed = paths.filter { it.closed && it.points.size >= 3 }
        // A positive interval is required: with zero or less, y never advances and the scan loop
        // below would not end.
        if (closed.isEmpty() || layer.lineInterval <= 0) return

        val a = angle * PI / 180
        val ca = cos(a); val sa = sin(a)
        // This rotates by −angle so the scan lines become horizontal, and toBed is its exact
        // inverse. At 90°, toLocal(x, y) = (y, −x) and toBed(y, −x) = (x, y).
        fun toLocal(p: Point2) = Point2(p.x * ca + p.y * sa, -p.x * sa + p.y * ca)
        val local = closed.map { p -> Polyline(p.points.map(::toLocal), true) }
        val b = Shapes.bounds(local)
        if (b.isNull) return

        val s = out.spindle(layer.powerPercent)
        fun toBed(x: Double, y: Double) = Point2(x * ca - y * sa, x * sa + y * ca)
        val bed = Rect(0.0, 0.0, profile.workWidth, profile.workHeight)
        // Clamp one point onto the bed — used for the overscan run-in and run-out so a fill near the edge doesn't walk off.
        fun clampToBed(p: Point2) = Point2(p.x.coerceIn(bed.minX, bed.maxX), p.y.coerceIn(bed.minY, bed.maxY))
        // The first line starts half an interval in. For minY 0 and an interval of 0.1, lines run
        // at 0.05, 0.15, and so on.
        var y = b.minY + layer.lineInterval / 2
        var leftToRight = true
        val overscan = overscanAt(layer.speed)   // size the run to this speed

        while (y < b.maxY) {
            val crossings = mutableListOf<Pair<Double, Int>>()
            for (path in local) {
                val pts = path.points
                for (i in pts.indices) {
                    val p1 = pts[i]; val p2 = pts[(i + 1) % pts.size]
                    // Half-open test: a vertex lying exactly on the scan line is counted once, and
                    // horizontal edges never match, so the division below never has a zero
                    // denominator.
                    if ((p1.y <= y && p2.y > y) || (p2.y <= y && p1.y > y)) {
                        val x = p1.x + (y - p1.y) / (p2.y - p1.y) * (p2.x - p1.x)
                        crossings.add(x to if (p2.y > p1.y) +1 else -1)
                    }
                }
            }
            crossings.sortBy { it.first }
            // Pair inside/outside by nonzero winding, not parity: a hole wound opposite to its outline stays a gap, one
            // wound the same way is filled through.
            val spans = mutableListOf<Pair<Double, Double>>()
            var winding = 0; var spanStart = 0.0
            for ((x, dir) in crossings) {
                val prev = winding
                winding += dir
                if (prev == 0 && winding != 0) spanStart = x
                // Spans of 0.01 mm or less are dropped as slivers.
                if (prev != 0 && winding == 0 && x - spanStart > 0.01) spans.add(spanStart to x)
            }
            if (spans.isNotEmpty()) {
                // Without bidirectional, every line runs forward. leftToRight flips only on lines
                // that produced spans.
                val forward = leftToRight || !layer.bidirectional
                // Each span is swapped as well as reversed, so first is always where the head
                // enters.
                val ordered = if (forward) spans else spans.reversed().map { it.second to it.first }
                val dir = if (forward) 1.0 else -1.0
                for ((i, span) in ordered.withIndex()) {
                    val x0 = span.first
                    val x1 = span.second
                    // Ramp in along the scan before the first span, with the run-in clamped onto the bed.
                    if (i == 0) out.rapid(clampToBed(toBed(x0 - dir * overscan, y)).x, clampToBed(toBed(x0 - dir * overscan, y)).y)
                    else out.rapid(toBed(x0, y).x, toBed(x0, y).y)
                    // The G1 at S0 covers the run-in at cut speed, so the axis is up to speed
                    // before the first burned span.
                    if (i == 0) { val p = toBed(x0, y); out.burn(p.x, p.y, 0, layer.speed) }  // step onto the scan start, laser off
                    val end = toBed(x1, y)
                    out.burn(end.x, end.y, s, layer.speed)
                    // The run-out follows only the last span. Gaps between spans are crossed by a
                    // rapid.
                    if (i == ordered.size - 1) { val e = clampToBed(toBed(x1 + dir * overscan, y)); out.burn(e.x, e.y, 0, layer.speed) }
                }
                leftToRight = !leftToRight
            }
            y += layer.lineInterval
        }
    }

    // MARK: - Image raster

    // The layer-independent image work: decode at this line interval and clip out-of-bounds ink.
    // Shared by [emitImage] and the burned-bounds ink estimate so the framed region matches what burns.
    // Returns the adjusted raster + its bed frame, or null if undecodable.
    fun bedBitmap(data: ByteArray, adjustments: ImageAdjustments, item: JobItem, step: Double): Pair<GrayBitmap, Rect>? {
        val (gray, rect) = unclippedBedBitmap(data, adjustments, item, step) ?: return null
        item.clipOnBed?.let { whiten(gray, rect, it) }
        return gray to rect
    }

    // Decode the image at the line interval over the item's frame; a transformed item is resampled onto its bed bounds.
    private fun unclippedBedBitmap(data: ByteArray, adjustments: ImageAdjustments, b: JobItem, step: Double): Pair<GrayBitmap, Rect>? {
        // For a width of 50 mm and a step of 0.1 this gives 500 columns, and never fewer than 1.
        val cols = max(1, (b.width / step).roundedHalfAwayFromZero().toInt())
        val rows = max(1, (b.height / step).roundedHalfAwayFromZero().toInt())
        val bitmap = decoder.decodeAdjusted(data, cols, rows, adjustments) ?: return null
        if (!b.isTransformed) return bitmap to b.frame
        // Each output cell over the item's bounds takes the source pixel under its centre, mapped back into the item
        // frame; cells that fall outside the source are left as created.
        val bounds = b.bounds
        val w = max(1, (bounds.width / step).roundedHalfAwayFromZero().toInt())
        val h = max(1, (bounds.height / step).roundedHalfAwayFromZero().toInt())
        val out = GrayBitmap(w, h)
        for (r in 0 until h) for (col in 0 until w) {
            // Sampling is at the cell centre, with row 0 at the top (maxY).
            val bed = Point2(bounds.minX + (col + 0.5) * step, bounds.maxY - (r + 0.5) * step)
            val local = b.untransform(bed)
            val c = floor((local.x - b.x) / step).toInt()
            val rr = floor((b.y + b.height - local.y) / step).toInt()
            if (c in 0 until cols && rr in 0 until rows) out[col, r] = bitmap[c, rr]
        }
        return out to bounds
    }

    companion object {
        // Force every pixel whose cell centre lies outside [clip] to unburned white.
        fun whiten(bitmap: GrayBitmap, rect: Rect, clip: List<Polyline>) {
            val w = bitmap.width; val h = bitmap.height
            val pw = rect.width / w; val ph = rect.height / h
            val edges = clip.filter { it.points.size >= 3 }.flatMap { p ->
                p.points.indices.map { i -> p.points[i] to p.points[(i + 1) % p.points.size] }
            }
            val inside = BooleanArray(w)
            for (r in 0 until h) {
                val y = rect.maxY - (r + 0.5) * ph   // bed y of this row's centre line (row 0 = top = maxY)
                // A half-open test, so horizontal clip edges give no crossing.
                val xs = edges.mapNotNull { (ea, eb) ->
                    if ((ea.y > y) != (eb.y > y)) ea.x + (y - ea.y) / (eb.y - ea.y) * (eb.x - ea.x) else null
                }.sorted()
                java.util.Arrays.fill(inside, false)
                var i = 0
                // Crossings are paired by parity, not by the nonzero winding the fill uses. With
                // an odd count, the last crossing is left unpaired.
                while (i + 1 < xs.size) {   // pair crossings → the columns whose centres lie between them
                    // Column c has its centre at minX + (c + 0.5)·pw. With minX 0, pw 1 and
                    // crossings 2.3 and 5.6, c0 = ceil(1.8) = 2 and c1 = floor(5.1) = 5, so
                    // exactly the columns with centres inside. If c0 > c1 the range is empty.
                    val c0 = max(0, kotlin.math.ceil((xs[i] - rect.minX) / pw - 0.5).toInt())
                    val c1 = min(w - 1, floor((xs[i + 1] - rect.minX) / pw - 0.5).toInt())
                    for (c in c0..c1) inside[c] = true
                    i += 2
                }
                // With no clip path of three or more points, nothing is inside and the whole
                // bitmap turns white.
                for (c in 0 until w) if (!inside[c]) bitmap[c, r] = 255
            }
        }

        /** Nonzero-winding test of [p] against [poly]; fewer than three points never contain anything. */
        fun contains(poly: Polyline, p: Point2): Boolean {
            val pts = poly.points; if (pts.size < 3) return false
            var winding = 0
            for (i in pts.indices) {
                val a = pts[i]; val b = pts[(i + 1) % pts.size]
                val cross = (b.x - a.x) * (p.y - a.y) - (p.x - a.x) * (b.y - a.y)
                // An edge passing exactly through p gives cross 0 and does not count.
                if (a.y <= p.y) { if (b.y > p.y && cross > 0) winding += 1 }   // upward crossing, p to its left
                else if (b.y <= p.y && cross < 0) winding -= 1                  // downward crossing, p to its right
            }
            return winding != 0
        }

        /** The same lines with the laser held off: M3/M4 become M5 and every numeric S word S0; comments pass through. */
        fun laserOff(lines: List<String>): List<String> = lines.map { line ->
            if (line.startsWith(";")) line
            else line.split(" ").filter { it.isNotEmpty() }.joinToString(" ") { w ->
                when {
                    // Only the exact tokens M3 and M4 are replaced.
                    w == "M3" || w == "M4" -> "M5"
                    // A bare "S" has no number and is kept as it is.
                    w.startsWith("S") && w.drop(1).toDoubleOrNull() != null -> "S0"
                    else -> w
                }
            }
        }
    }

    private fun emitImage(data: ByteArray, adjustments: ImageAdjustments, b: JobItem, layer: Layer, out: GCodeWriter) {
        val step = max(0.05, layer.lineInterval)
        // An undecodable image stops generation here, while bounds and framing fall back to the
        // item's box.
        val (gray, rect) = bedBitmap(data, adjustments, b, step) ?: throw GenerationError(JobProblem.ImageDecodeFailed(b.name))
        val bitmap = Dither.apply(layer.dither, gray, layer.threshold.coerceIn(0, 255))

        val overscan = overscanAt(layer.speed)
        val cols = bitmap.width; val rows = bitmap.height
        // Pixel width is stretched to fill the frame, while row height is exactly the step.
        val pxW = rect.width / cols; val pxH = step

        fun bedX(c: Int, ltr: Boolean) = if (ltr) rect.minX + c * pxW else rect.maxX - c * pxW
        // Only grayscale needs intermediate S values; every other image mode is on/off per dot, so it burns each dot at
        // exactly powerPercent.
        val variableS = layer.dither == DitherMethod.GRAYSCALE
        val maxS = out.spindle(layer.powerPercent)
        val minS = out.spindle(layer.minPowerPercent)
        fun power(v: Int): Int = when {
            v == 255 -> 0
            !variableS -> maxS
            // Dark-density weight (1−v/255), rounded to 3 places.
            else -> minS + ((maxS - minS) * (1.0 - v / 255.0).roundedToPlaces(3)).toInt()
        }

        var leftToRight = true
        for (row in 0 until rows) {
            val bedY = rect.minY + rect.height - (row + 0.5) * pxH
            val vals = IntArray(cols) { c -> power(bitmap[c, row]) }
            // A row with no nonzero power is skipped before leftToRight flips, so alternation
            // continues from the last burned row.
            val firstOn = vals.indexOfFirst { it > 0 }
            if (firstOn < 0) continue
            val lastOn = vals.indexOfLast { it > 0 }

            var forward = leftToRight || !layer.bidirectional
            // After the reverse, index c is scan order. Example: 10 columns with ink in 2..6
            // scanning backwards gives scanStart 3 and scanEnd 7. bedX(3, false) is maxX − 3·pxW,
            // the right edge of original column 6.
            if (!forward) vals.reverse()   // walk pixels in scan order; bedX maps a scan index to the bed
            val scanStart = if (forward) firstOn else cols - 1 - lastOn
            val scanEnd = if (forward) lastOn else cols - 1 - firstOn
            val dir = if (forward) 1.0 else -1.0
            // Rapid to the run-in before the first ink pixel (capped at the bed), then step onto the ink start.
            out.rapid(onBed(bedX(scanStart, forward) - dir * overscan), bedY)
            out.burn(bedX(scanStart, forward), bedY, 0, layer.speed)   // still blanked — step onto the ink

            var c = scanStart
            while (c <= scanEnd) {
                var run = c
                // Neighbouring pixels at equal power merge into one G1 that ends at the far edge
                // of the run, at bedX(run + 1).
                while (run + 1 <= scanEnd && vals[run + 1] == vals[c]) run++
                out.burn(bedX(run + 1, forward), bedY, vals[c], layer.speed)
                c = run + 1
            }
            // Run out the overscan after the last ink pixel, capped at the bed.
            out.burn(onBed(bedX(scanEnd + 1, forward) + dir * overscan), bedY, 0, layer.speed)
            leftToRight = !leftToRight
        }
    }

    /** Cap an X (from the run overscan) onto the bed so a full-width or edge-touching row only runs up to the bed edge —
     * it never walks a G1 off the work area. */
    private fun onBed(x: Double): Double = x.coerceIn(0.0, profile.workWidth)

}
