package com.velnezo.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Shape-aware packing of pieces onto a sheet.
 *
 * Algorithm: scanline first-fit over a bitmask occupancy grid, pieces
 * processed largest-area-first, each piece free to rotate through a set of
 * angles. Since a fit is tested as a word-wise AND of the piece's own cells
 * against the grid, smaller pieces can slide into cavities left inside or
 * between bigger ones.
 *
 * The gap is kept by searching with each shape's mask grown by the gap
 * (separable 1-D dilation), while only the ungrown mask is stamped into the
 * grid. Shapes are kept in their original orientation: the rotation is only
 * used while searching and is reported in the placement together with the
 * rotation center and the offset.
 */
object Nesting {
    /** One item to place: its polylines; holes are part of the shape. */
    data class Piece(val paths: List<Polyline>)

    data class Options(
        val sheet: Rect,
        /** Gap between placed parts. */
        val gap: Double = 2.0,
        /** Candidate rotations in degrees. */
        val rotations: List<Double> = listOf(0.0, 90.0, 180.0, 270.0),
        /** Pack a second (third, fourth…) copy of every piece that fits. */
        val fillWithCopies: Boolean = false,
        /** Grid cell size; 0 or less ⇒ derived from the sheet size. */
        val resolution: Double = 0.0,
        /** Cap on total placements when filling with copies. */
        val maxCopies: Int = 500,
    )

    /**
     * Place part `piece`: rotate by `rotation` degrees about `center` (a
     * rigid motion — distances between points are preserved), then translate
     * by `offset`.
     */
    data class Placement(
        val piece: Int,
        val rotation: Double,
        val center: Point2,
        val offset: Point2,
    ) {
        fun apply(p: Point2): Point2 {
            val a = Math.toRadians(rotation)
            val dx = p.x - center.x
            val dy = p.y - center.y
            // This is the same rotation used during the search, so applying it reproduces the
            // searched position.
            return Point2(
                center.x + dx * cos(a) - dy * sin(a) + offset.x,
                center.y + dx * sin(a) + dy * cos(a) + offset.y,
            )
        }
    }

    data class Result(
        val placements: List<Placement>,
        /** Indices of pieces that could not be placed. */
        val unplaced: List<Int>,
    )

    fun pack(pieces: List<Piece>, options: Options): Result {
        val sheet = options.sheet
        if (sheet.width <= 0 || sheet.height <= 0 || pieces.isEmpty()) {
            return Result(emptyList(), pieces.indices.toList())
        }
        val resolution = if (options.resolution > 0) options.resolution
            else max(0.5, max(sheet.width, sheet.height) / 300.0)
        /**
         * Truncation drops any partial cell at the right and bottom edges.
         */
        val cols = (sheet.width / resolution).toInt()
        val rows = (sheet.height / resolution).toInt()
        val grid = Grid(cols, rows)
        /**
         * Rounding up keeps the gap in whole cells at least as wide as requested; gap 2.5 at
         * resolution 2.0 gives 2 cells, and gap 0 gives 0.
         */
        val grow = ceil(options.gap / resolution).toInt()

        // Per piece: one shape per rotation that rasterizes to a distinct
        // mask. `mask` is the outline that gets stamped into the grid;
        // `tested` is that mask grown by the gap, used for the fit search.
        class Shape(
            val rotation: Double,
            val mask: Mask,
            val tested: Mask,
            val origin: Point2, // true-outline bounds min; cell (x,y) ↔ origin + (x,y)*res
        )
        val shapes = ArrayList<List<Shape>>()
        val areas = ArrayList<Int>()
        val centers = ArrayList<Point2>()
        for (piece in pieces) {
            val b = Shapes.bounds(piece.paths)
            val c = Point2(b.midX, b.midY)
            centers.add(c)
            val forms = ArrayList<Shape>()
            val seen = HashSet<String>()
            for (rot in options.rotations) {
                val a = Math.toRadians(rot)
                val cosA = cos(a); val sinA = sin(a)
                val rotated = piece.paths.map { p ->
                    Polyline(
                        p.points.map { q ->
                            val dx = q.x - c.x; val dy = q.y - c.y
                            Point2(c.x + dx * cosA - dy * sinA, c.y + dx * sinA + dy * cosA)
                        },
                        p.closed,
                    )
                }
                val bb = Shapes.bounds(rotated)
                // A rotation whose bounds are null is skipped; a piece left with no forms is
                // reported unplaced at the end.
                if (bb.isNull) continue
                val mask = Mask.rasterize(rotated, Point2(bb.minX, bb.minY), resolution)
                // Rotations that rasterize identically keep only the first listed angle, e.g. 0
                // and 180 for a centered rectangle.
                if (seen.add(mask.signature)) {
                    forms.add(Shape(rot, mask, mask.grown(grow), Point2(bb.minX, bb.minY)))
                }
            }
            shapes.add(forms)
            // The area is the cell count of the first distinct form, or 0 when there is none.
            areas.add(forms.firstOrNull()?.mask?.count ?: 0)
        }

        // Place one piece: try every rotation and keep the one whose first
        // fit lies highest on the sheet, leftmost on ties.
        fun place(i: Int, placements: ArrayList<Placement>): Boolean {
            var best: Triple<Int, Int, Int>? = null // y, x, rotation-index
            for ((f, form) in shapes[i].withIndex()) {
                val spot = grid.firstFit(form.tested) ?: continue
                val b = best
                // A later rotation wins only if its fit is strictly higher, or on the same row and
                // strictly further left; exact ties keep the earlier rotation.
                if (b != null && (spot.second > b.first ||
                        (spot.second == b.first && spot.first >= b.second))) continue
                best = Triple(spot.second, spot.first, f)
            }
            val b = best ?: return false
            val form = shapes[i][b.third]
            // Stamp only the true outline; the gap was covered by the grown
            // mask during the search.
            grid.stamp(form.mask, b.second + grow, b.first + grow)
            // The grown mask is anchored grow cells up and left of the true outline, so grow is
            // added back; subtracting origin then moves the rotated bounds minimum onto (ox, oy).
            val ox = sheet.minX + (b.second + grow) * resolution
            val oy = sheet.minY + (b.first + grow) * resolution
            placements.add(
                Placement(i, form.rotation, centers[i],
                    Point2(ox - form.origin.x, oy - form.origin.y)))
            return true
        }

        /**
         * The sort is stable, so equal areas keep input order.
         */
        val bySize = pieces.indices.sortedByDescending { areas[it] }
        val placements = ArrayList<Placement>()
        val unplaced = ArrayList<Int>()
        for (i in bySize) {
            if (shapes[i].isEmpty()) continue
            if (!place(i, placements)) unplaced.add(i)
        }
        /**
         * Pieces without shapes are appended here; the list is sorted before it is returned.
         */
        unplaced.addAll(pieces.indices.filter { shapes[it].isEmpty() })

        if (options.fillWithCopies) {
            // Round-robin over the placed pieces until nothing more fits
            // anywhere (or maxCopies is reached).
            var live = bySize.filter { it !in unplaced }
            var copies = 0
            // Pieces that fail once are dropped for good, since the grid only fills up; the cap is
            // rechecked inside the filter so it can stop partway through a round.
            while (live.isNotEmpty() && copies < options.maxCopies) {
                live = live.filter { i ->
                    if (copies >= options.maxCopies) false
                    else if (place(i, placements)) { copies++; true } else false
                }
            }
        }
        return Result(placements, unplaced.sorted())
    }

    /** Occupancy bitmask over the sheet grid, 64 cells per long. */
    class Grid(val width: Int, val height: Int) {
        val taken = Mask(width, height)

        /** 64-bit chunk of row y starting at column x + k*64 (bits past the row = 0). */
        private fun sheetWord(x: Int, y: Int, k: Int): Long {
            val bit = x + k * 64
            val w = bit / 64
            val s = bit % 64
            val base = y * taken.words
            val lo = if (w < taken.words) taken.bits[base + w] else 0L
            val hi = if (w + 1 < taken.words) taken.bits[base + w + 1] else 0L
            // The s == 0 case is split out because a JVM shift by 64 is a shift by 0, so (hi shl
            // 64) would OR the whole next word in unshifted.
            return if (s == 0) lo else (lo ushr s) or (hi shl (64 - s))
        }

        fun fits(m: Mask, x: Int, y: Int): Boolean {
            // The whole grown mask must lie inside the sheet, so the gap is also kept from the
            // sheet edges.
            if (x < 0 || y < 0 || x + m.width > width || y + m.height > height) return false
            for (row in 0 until m.height) {
                val mb = row * m.words
                for (k in 0 until m.words) {
                    val maskWord = m.bits[mb + k]
                    // Empty mask words cannot collide, so they skip the sheet lookup.
                    if (maskWord == 0L) continue
                    if (sheetWord(x, y + row, k) and maskWord != 0L) return false
                }
            }
            return true
        }

        /** Scanline first fit: top-left-most free anchor for the mask, or null. */
        fun firstFit(m: Mask): Pair<Int, Int>? {
            if (m.width > width || m.height > height) return null
            // Rows are scanned in the outer loop, so the first hit is the topmost and then the
            // leftmost.
            for (y in 0..height - m.height) {
                for (x in 0..width - m.width) {
                    if (fits(m, x, y)) return Pair(x, y)
                }
            }
            return null
        }

        fun stamp(m: Mask, x: Int, y: Int) {
            for (row in 0 until m.height) {
                for (col in 0 until m.width) {
                    if (m.get(col, row)) taken.set(x + col, y + row)
                }
            }
        }
    }

    /** A 1-bit-per-cell mask, each row packed into 64-cell longs. */
    class Mask(val width: Int, val height: Int) {
        /**
         * At least one word per row, even when width is 0.
         */
        val words = max(1, (width + 63) / 64)
        val bits = LongArray(words * height)

        /**
         * Unlike set, get does no bounds check; callers must stay inside width and height.
         */
        fun get(x: Int, y: Int): Boolean =
            bits[y * words + x / 64] and (1L shl (x % 64)) != 0L

        fun set(x: Int, y: Int) {
            // Out-of-range cells are silently ignored, which lets rasterize and stamp write
            // without clipping.
            if (x < 0 || y < 0 || x >= width || y >= height) return
            bits[y * words + x / 64] = bits[y * words + x / 64] or (1L shl (x % 64))
        }

        val count: Int
            get() = bits.sumOf { java.lang.Long.bitCount(it) }

        val signature: String
            get() = "${width}x${height}:" +
                bits.joinToString(",") { java.lang.Long.toString(it, 36) }

        /**
         * This mask's set cells dilated by [n] via two separable 1-D passes,
         * producing (width + 2n) × (height + 2n) with the mask centered in
         * the border. Horizontal pass first: a cell is marked iff a set cell
         * of its row lies within n of it; the vertical pass then does the
         * same over the marked columns, so the combination is a
         * (2n+1)×(2n+1) square — Chebyshev distance.
         */
        fun grown(n: Int): Mask {
            if (n <= 0) return this
            val gw = width + 2 * n
            val gh = height + 2 * n
            // Horizontal pass: run-dilate this row's set cells by n.
            val wide = BooleanArray(gw * height)
            for (y in 0 until height) {
                // Far-off sentinels keep cells unmarked until a set cell is met; the forward pass
                // marks n cells to the right of each set cell, and the backward pass marks n to
                // the left.
                var lastOn = -1_000_000
                for (x in 0 until gw) {
                    val src = x - n
                    if (src in 0 until width && get(src, y)) lastOn = x
                    if (x - lastOn <= n) wide[y * gw + x] = true
                }
                var nextOn = 1_000_000
                for (x in gw - 1 downTo 0) {
                    val src = x - n
                    if (src in 0 until width && get(src, y)) nextOn = x
                    if (nextOn - x <= n) wide[y * gw + x] = true
                }
            }
            // Vertical pass over the marked columns.
            val g = Mask(gw, gh)
            for (x in 0 until gw) {
                var lastOn = -1_000_000
                for (y in 0 until gh) {
                    val src = y - n
                    if (src in 0 until height && wide[src * gw + x]) lastOn = y
                    if (y - lastOn <= n) g.set(x, y)
                }
                var nextOn = 1_000_000
                for (y in gh - 1 downTo 0) {
                    val src = y - n
                    if (src in 0 until height && wide[src * gw + x]) nextOn = y
                    if (nextOn - y <= n) g.set(x, y)
                }
            }
            return g
        }

        companion object {
            /**
             * Draws every path's edges into the cells, then fills each closed
             * path by even-odd scanline crossings at the row centers
             * (y + 0.5).
             */
            fun rasterize(paths: List<Polyline>, origin: Point2, cell: Double): Mask {
                val b = Shapes.bounds(paths)
                // The epsilon keeps points lying exactly on a cell boundary
                // from spilling into an extra cell.
                val eps = 1e-6
                // coerceAtLeast(1) gives flat outlines, such as a single segment, a one-cell
                // extent.
                val w = ceil((b.maxX - origin.x) / cell - eps).toInt().coerceAtLeast(1)
                val h = ceil((b.maxY - origin.y) / cell - eps).toInt().coerceAtLeast(1)
                val m = Mask(w, h)
                fun toCell(p: Point2): Pair<Double, Double> = Pair(
                    ((p.x - origin.x) / cell - eps).coerceIn(0.0, w - eps),
                    ((p.y - origin.y) / cell - eps).coerceIn(0.0, h - eps),
                )
                for (path in paths) {
                    val pts = path.points.map(::toCell)
                    if (pts.isEmpty()) continue
                    val edges = if (path.closed) pts.indices.map { Pair(pts[it], pts[(it + 1) % pts.size]) }
                        else (0 until pts.size - 1).map { Pair(pts[it], pts[it + 1]) }
                    for ((p0, p1) in edges) {
                        // This takes twice the larger axis span in cells, so samples stay at most
                        // half a cell apart; a 3.2-cell span gives 8 steps.
                        val steps = max(1, ceil(max(abs(p1.first - p0.first),
                            abs(p1.second - p0.second))).toInt()) * 2
                        for (i in 0..steps) {
                            val t = i.toDouble() / steps
                            m.set((p0.first + (p1.first - p0.first) * t).toInt(),
                                (p0.second + (p1.second - p0.second) * t).toInt())
                        }
                    }
                    if (!path.closed || pts.size <= 2) continue
                    for (y in 0 until h) {
                        val cy = y + 0.5
                        val xs = ArrayList<Double>()
                        for (i in pts.indices) {
                            val p0 = pts[i]; val p1 = pts[(i + 1) % pts.size]
                            // Half-open test: a vertex exactly on cy counts for one edge only, and
                            // horizontal edges never count, so the division below never has a zero
                            // denominator.
                            if ((p0.second <= cy) != (p1.second <= cy)) {
                                xs.add(p0.first + (cy - p0.second) / (p1.second - p0.second) * (p1.first - p0.first))
                            }
                        }
                        xs.sort()
                        var i = 0
                        // Crossings are filled in pairs under even-odd; an odd leftover crossing
                        // is ignored.
                        while (i + 1 < xs.size) {
                            val x0 = max(0, floor(xs[i]).toInt())
                            val x1 = min(w - 1, floor(xs[i + 1]).toInt())
                            for (x in x0..x1) m.set(x, y)
                            i += 2
                        }
                    }
                }
                return m
            }
        }
    }
}
