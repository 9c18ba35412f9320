/*
 * The Puzzle object produces jigsaw cut lines for a canvas and builds fixed outline pieces from
 * stored coordinate arrays. jigsawCuts walks each interior grid line and appends one tab-shaped
 * edge per cell from tabEdge, which samples four cubic Béziers through bezier. A single Random
 * drives every edge, so a seed fixes the output, but only while the order of next() calls stays
 * the same. pictureCuts shifts those cuts into a rectangle and puts its border first, and grid
 * picks column and row counts for a wanted piece count. daraPieces and daraTips copy the stored
 * outlines through quarter-turns about the origin.
 */
package com.velnezo.core

import kotlin.math.abs
import kotlin.math.max

/** Generative puzzle layouts and the bundled Dara artwork pieces. */
object Puzzle {
    /** Selectable piece counts. */
    val pieceChoices = listOf(4, 6, 9, 12, 20, 30, 48, 100)

    /** Smallest piece size in mm that [grid] allows by default. */
    const val MIN_PIECE_MM = 15.0

    /** Deterministic 64-bit LCG yielding doubles in [0, 1). */
    class Random(private var state: Long) {
        fun next(): Double {
            // The multiplication overflows Long and wraps modulo 2^64, which is the LCG's modulus;
            // ushr 11 keeps the top 53 bits as a non-negative value, and dividing by 2^53 maps it
            // into [0, 1).
            state = state * 6364136223846793005L + 1442695040888963407L
            return (state ushr 11) / (1L shl 53).toDouble()
        }
    }

    /** The whole canvas partitioned into jigsaw pieces (deterministic for a seed). */
    fun jigsawCuts(size: Double, n: Int, seed: Long = 7L): List<Polyline> = jigsawCuts(size, size, n, n, seed)

    /** The canvas partitioned into cols × rows jigsaw pieces (deterministic for a seed). */
    fun jigsawCuts(width: Double, height: Double, cols: Int, rows: Int, seed: Long = 7L): List<Polyline> {
        // One generator serves all lines, and all horizontal lines are drawn before the vertical
        // ones, with three next() calls per cell edge; reordering the loops changes the cuts for
        // the same seed.
        val rnd = Random(seed)
        // max(…, 1) avoids dividing by zero; with zero cols or rows the matching loop below simply
        // runs no times.
        val cw = width / max(cols, 1)
        val ch = height / max(rows, 1)
        val segs = mutableListOf<Polyline>()
        for (horizontal in listOf(true, false)) {
            val count = if (horizontal) rows else cols
            val along = if (horizontal) cols else rows
            // Only interior lines are drawn: rows = 3 gives horizontal cuts at ch and 2·ch, and
            // the outer border is left to pictureCuts.
            for (j in 1 until count) {
                val line = mutableListOf<Point2>()
                // Each tabEdge leaves out its start point and ends at (1, 0), so one start point
                // here plus 72 points per cell gives a continuous line with no repeated points, 1
                // + 72·along in all.
                line.add(if (horizontal) Point2(0.0, j * ch) else Point2(j * cw, 0.0))
                for (i in 0 until along) {
                    for ((u, v) in tabEdge(rnd)) {
                        // u runs along the cell and v across it, both scaled by the cell size, so
                        // the depth of a vertical line's tab follows cw and a horizontal line's
                        // follows ch.
                        line.add(
                            if (horizontal) Point2((i + u) * cw, j * ch + v * ch)
                            else Point2(j * cw + v * cw, (i + u) * ch)
                        )
                    }
                }
                segs.add(Polyline(line, false))
            }
        }
        return segs
    }

    internal fun tabEdge(rnd: Random): List<Pair<Double, Double>> {
        // flip picks the side the tab bulges to; c sets the tab centre within 0.46..0.54 of the
        // edge; k scales the tab by 0.9..1.1, so |h| lies between 0.216 and 0.264 of the cell.
        val flip = if (rnd.next() < 0.5) 1.0 else -1.0
        val c = 0.5 + (rnd.next() - 0.5) * 0.08
        val k = 0.9 + rnd.next() * 0.2
        val h = 0.24 * k * flip
        val nw = 0.07 * k
        val hw = 0.13 * k
        val pts = mutableListOf<Pair<Double, Double>>()
        // Four curves: shoulder to neck, neck out to the head's top, head back to the other neck,
        // and down to (1, 0); each starts where the last ends, and hw > nw makes the head wider
        // than the neck so pieces interlock.
        bezier(pts, 0.0 to 0.0, c * 0.6 to 0.0, c - nw + 0.02 to h * 0.05, c - nw to h * 0.35)
        bezier(pts, c - nw to h * 0.35, c - nw - 0.04 to h * 0.6, c - hw to h, c to h)
        bezier(pts, c to h, c + hw to h, c + nw + 0.04 to h * 0.6, c + nw to h * 0.35)
        bezier(pts, c + nw to h * 0.35, c + nw - 0.02 to h * 0.05, 1 - (1 - c) * 0.6 to 0.0, 1.0 to 0.0)
        return pts
    }

    /** Appends [steps] points of a cubic Bézier curve to [out], excluding its start point. */
    private fun bezier(out: MutableList<Pair<Double, Double>>, p0: Pair<Double, Double>, c1: Pair<Double, Double>,
                       c2: Pair<Double, Double>, p3: Pair<Double, Double>, steps: Int = 18) {
        // s runs from 1/steps up to exactly 1, so the start point is skipped and the last point
        // equals p3; the sum is the Bernstein form of the cubic.
        for (i in 1..steps) {
            val s = i.toDouble() / steps
            val u = 1 - s
            out.add(
                u * u * u * p0.first + 3 * u * u * s * c1.first + 3 * u * s * s * c2.first + s * s * s * p3.first
                    to
                    u * u * u * p0.second + 3 * u * u * s * c1.second + 3 * u * s * s * c2.second + s * s * s * p3.second
            )
        }
    }

    // --- Dara artwork: outlines as flat x,y coordinate lists ---

    private val daraShapes = listOf(
        // Panel 0
        doubleArrayOf(
            30.40, 39.77, 31.86, 39.79, 34.15, 39.64, 35.10, 39.51, 37.39, 39.08, 38.09, 38.87, 39.74, 38.27,
            41.45, 37.58, 43.17, 36.78, 44.70, 35.90, 45.58, 35.33, 48.00, 33.58, 48.82, 32.92, 52.02, 29.79,
            54.34, 27.10, 55.34, 25.70, 55.92, 24.81, 57.01, 22.78, 57.95, 20.87, 58.59, 19.09, 59.30, 16.80,
            59.78, 14.39, 59.91, 13.31, 60.00, 11.28, 59.97, 10.51, 59.82, 9.12, 59.06, 5.30, 58.69, 4.11,
            58.54, 3.82, 58.33, 3.59, 58.07, 3.45, 57.78, 3.41, 57.48, 3.49, 57.13, 3.72, 56.77, 4.11,
            55.35, 5.86, 53.54, 7.54, 53.10, 8.04, 52.76, 8.55, 52.54, 9.05, 52.43, 9.63, 52.43, 10.20,
            52.55, 11.34, 52.56, 11.85, 52.23, 14.45, 51.99, 15.41, 51.10, 17.88, 50.50, 19.22, 49.34, 21.12,
            48.04, 22.97, 46.53, 24.74, 45.39, 25.91, 43.68, 27.44, 41.84, 28.86, 40.31, 29.80, 38.28, 30.85,
            36.75, 31.42, 35.29, 31.86, 33.07, 32.31, 31.10, 32.36, 30.27, 32.33, 29.45, 32.17, 27.73, 31.71,
            26.59, 31.32, 25.95, 31.02, 23.73, 29.68, 22.91, 29.07, 22.31, 28.51, 20.47, 26.59, 19.65, 25.57,
            19.00, 24.62, 17.77, 22.52, 17.28, 21.51, 16.81, 20.24, 16.23, 18.14, 16.13, 17.31, 16.18, 17.00,
            16.30, 16.71, 16.50, 16.45, 16.76, 16.26, 17.06, 16.15, 17.44, 16.11, 18.58, 16.24, 19.73, 16.55,
            21.12, 17.07, 22.78, 17.88, 23.28, 18.08, 23.79, 18.15, 24.30, 18.03, 24.68, 17.81, 25.17, 17.40,
            26.85, 15.67, 28.55, 14.04, 28.80, 13.62, 28.87, 13.25, 28.78, 12.89, 28.55, 12.57, 28.28, 12.36,
            27.92, 12.15, 23.41, 10.07, 22.52, 9.78, 18.20, 8.59, 17.44, 8.49, 14.52, 8.27, 12.48, 8.18,
            9.37, 8.39, 8.96, 8.50, 8.64, 8.76, 8.47, 9.07, 8.37, 9.56, 8.24, 13.69, 8.40, 16.61,
            8.56, 17.76, 8.95, 19.22, 9.43, 21.44, 10.32, 23.92, 11.27, 25.83, 11.88, 27.29, 13.21, 29.45,
            14.91, 31.61, 15.95, 32.74, 17.26, 34.06, 17.88, 34.60, 19.35, 35.71, 21.32, 37.03, 22.08, 37.43,
            23.54, 38.07, 26.14, 39.07, 29.07, 39.66
        ),
        // Panel 1
        doubleArrayOf(
            11.34, 59.95, 13.50, 59.87, 15.85, 59.52, 16.80, 59.32, 18.52, 58.81, 21.44, 57.66, 23.79, 56.49,
            25.83, 55.28, 29.44, 52.46, 31.13, 50.78, 33.01, 48.70, 34.23, 47.11, 36.82, 43.49, 36.99, 43.17,
            37.06, 42.87, 37.03, 42.66, 36.89, 42.45, 36.54, 42.29, 36.12, 42.26, 35.61, 42.34, 34.28, 42.72,
            33.64, 42.83, 31.29, 42.84, 29.32, 42.76, 28.81, 42.81, 28.37, 42.95, 27.93, 43.20, 27.51, 43.57,
            26.13, 45.17, 25.44, 45.87, 22.52, 48.33, 19.60, 50.25, 18.14, 50.99, 17.25, 51.35, 14.01, 52.24,
            13.18, 52.41, 12.42, 52.49, 11.21, 52.46, 9.56, 52.28, 8.67, 52.12, 7.47, 51.82, 6.70, 51.56,
            6.00, 51.26, 4.03, 50.10, 3.27, 49.53, 1.24, 47.72, -0.79, 45.76, -2.82, 43.69, -4.79, 41.83,
            -9.26, 37.21, -14.89, 31.67, -17.83, 28.64, -21.04, 25.55, -22.89, 23.55, -23.30, 23.17, -23.67, 22.92,
            -23.98, 22.78, -24.30, 22.73, -24.62, 22.77, -24.94, 22.89, -25.31, 23.12, -26.15, 23.88, -26.79, 24.62,
            -27.57, 25.70, -28.02, 26.46, -28.34, 27.16, -28.47, 27.67, -28.47, 28.18, -28.33, 28.68, -28.08, 29.11,
            -27.71, 29.52, -25.00, 32.06, -22.47, 34.62, -21.09, 35.93, -18.87, 38.29, -13.33, 43.69, -9.64, 47.47,
            -8.13, 48.92, -6.82, 50.35, -3.35, 53.81, -2.69, 54.42, -2.00, 54.96, 0.67, 56.80, 1.37, 57.21,
            3.46, 58.26, 6.00, 59.16, 8.04, 59.64, 8.80, 59.75
        ),
        // Panel 2
        doubleArrayOf(
            7.40, 48.65, 7.85, 48.68, 8.23, 48.60, 8.67, 48.37, 9.10, 48.02, 11.23, 45.81, 12.70, 44.41,
            15.34, 41.71, 17.35, 39.82, 17.65, 39.47, 17.83, 39.16, 17.92, 38.85, 17.90, 38.54, 17.77, 38.24,
            17.56, 37.97, 15.41, 36.20, 13.86, 34.65, 13.31, 34.29, 12.93, 34.20, 12.55, 34.25, 12.17, 34.43,
            11.69, 34.80, 6.88, 39.66, 5.32, 41.11, 3.16, 43.31, 2.78, 43.75, 2.56, 44.12, 2.48, 44.50,
            2.57, 44.95, 2.84, 45.39, 3.34, 45.94, 4.29, 46.70, 6.07, 47.94, 6.83, 48.42
        ),
        // Panel 3
        doubleArrayOf(
            33.33, 29.42, 34.09, 29.31, 35.74, 28.74, 37.96, 27.83, 38.39, 27.58, 38.71, 27.29, 38.91, 27.01,
            39.04, 26.71, 39.10, 26.33, 39.09, 25.95, 38.95, 25.32, 38.73, 24.62, 38.52, 24.19, 38.26, 23.88,
            38.00, 23.71, 37.70, 23.65, 37.40, 23.71, 37.11, 23.88, 34.94, 26.19, 32.93, 28.01, 32.61, 28.49,
            32.55, 28.73, 32.57, 28.95, 32.66, 29.14, 32.82, 29.28, 33.03, 29.37
        )
    )

    /**
     * Piece order is by turn first: indices 0–2 hold panels 2, 1, 0 at zero turns, 3–5 the same
     * panels turned once, and so on.
     */
    fun daraPieces(): List<Polyline> {
        // 12 pieces: 4 turns x 3 panels.
        val panels = listOf(daraShapes[2], daraShapes[1], daraShapes[0])
        return (0 until 4).flatMap { k -> panels.map { turned(outline(it), k) } }
    }

    /**
     * Four copies of panel 3, one at each quarter-turn, in turn order 0 to 3.
     */
    fun daraTips(): List<Polyline> = (0 until 4).map { turned(outline(daraShapes[3]), it) }

    /**
     * Consecutive entries pair up as x, y, which needs an even-length array; the result is a
     * closed polyline.
     */
    private fun outline(xy: DoubleArray): Polyline =
        Polyline((xy.indices step 2).map { Point2(xy[it], xy[it + 1]) }, true)

    /** Rotate a polyline k quarter-turns about the origin ((x,y) -> (-y,x)). */
    private fun turned(p: Polyline, k: Int): Polyline = p.mapped { pt ->
        var q = pt
        // Each pass turns the point 90°, e.g. (3, 1) → (−1, 3) → (−3, −1); k = 0 leaves it
        // unchanged.
        repeat(k) { q = Point2(-q.y, q.x) }
        q
    }

    /**
     * Jigsaw cuts (cols x rows) offset to [rect], preceded by the rectangle's border.
     */
    fun pictureCuts(rect: Rect, cols: Int, rows: Int, seed: Long = 7L): List<Polyline> {
        // The border is a closed rectangle and comes first in the result, before any cut.
        val boundary = Polyline(
            listOf(
                Point2(rect.minX, rect.minY), Point2(rect.maxX, rect.minY),
                Point2(rect.maxX, rect.maxY), Point2(rect.minX, rect.maxY)
            ), true
        )
        val cuts = jigsawCuts(rect.width, rect.height, cols, rows, seed)
        // The cuts are built from (0, 0) in the rectangle's own size and then moved by minX and
        // minY.
        return listOf(boundary) + cuts.map { it.mapped { p -> Point2(p.x + rect.minX, p.y + rect.minY) } }
    }

    /**
     * Columns and rows whose product is near [pieces] and whose pieces are closest
     * to square, then reduced until no piece is smaller than [minPiece] mm.
     * Non-positive sizes return (1,1).
     */
    fun grid(pieces: Int, width: Double, height: Double, minPiece: Double = MIN_PIECE_MM): Pair<Int, Int> {
        // Also guards the division and logarithm below from non-positive sizes.
        if (width <= 0 || height <= 0) return Pair(1, 1)
        val target = max(1, pieces)
        var best = Pair(1, 1)
        var bestScore = Double.POSITIVE_INFINITY
        // Every column count up to the target is tried with rows = round(target / cols); the score
        // is |ln| of piece width over height, 0 for a square, plus four times the relative count
        // error. For 12 pieces on 300 × 200: 4 × 3 scores ln(75/66.7) ≈ 0.12, 3 × 4 scores ln 2 ≈
        // 0.69, 5 × 2 scores 0.51 + 4·(2/12) ≈ 1.18, so 4 × 3 wins.
        for (cols in 1..target) {
            val rows = max(1, Math.round(target.toDouble() / cols).toInt())
            val pieceRatio = (width / cols) / (height / rows)
            val countErr = abs((cols * rows - target).toDouble()) / target
            val score = abs(kotlin.math.ln(pieceRatio)) + 4.0 * countErr
            // The strict comparison keeps the earliest column count when scores tie.
            if (score < bestScore) { bestScore = score; best = Pair(cols, rows) }
        }
        var cols = best.first
        var rows = best.second
        // Each axis shrinks on its own, so the product can fall well below the target: width 100
        // with 10 columns drops to 6 (16.7 mm). One column or row is kept even if still under
        // minPiece.
        while (cols > 1 && width / cols < minPiece) cols -= 1
        while (rows > 1 && height / rows < minPiece) rows -= 1
        return Pair(cols, rows)
    }
}
