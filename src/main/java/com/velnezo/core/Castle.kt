package com.velnezo.core

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sign

/**
 * A castle cut from flat sheet: tower and keep panels with finger joints at their corners, walls whose end tabs
 * slot into the tower panels, and one gate wall with an arched window lattice.
 */
object Castle {
    class Piece(val name: String, val paths: List<Polyline>) {
        /**
         * Recomputed from the paths on every read.
         */
        val width: Double get() = Shapes.bounds(paths).width
        val height: Double get() = Shapes.bounds(paths).height
    }

    /**
     * Per-size geometry, in mm.
     *
     * @property fingers how many finger rows the tower panel's side edges are cut into below the battlement.
     * @property towerParts how many columns the tower panel's width is divided into for the battlement.
     * @property lattice the size of the gate's square window openings.
     * @property bar the width of the bars between the gate windows.
     * @property keep the keep panels' (width, height), or null when there is none ([big]).
     */
    data class Size(
        val sheet: Double,
        val towerWidth: Double,
        val towerHeight: Double,
        val fingers: Int,
        val battlement: Double,
        val towerParts: Int,
        val wallLength: Double,
        val wallHeight: Double,
        val wallBattlement: Double,
        val merlon: Double,
        val lattice: Double,
        val bar: Double,
        val keep: Pair<Double, Double>?,
    ) {
        companion object {
            val mini = Size(
                sheet = 3.0, towerWidth = 24.0, towerHeight = 34.0, fingers = 5, battlement = 4.0, towerParts = 3,
                wallLength = 60.0, wallHeight = 26.0, wallBattlement = 4.0, merlon = 6.0, lattice = 3.0, bar = 1.5,
                keep = 30.0 to 44.0,
            )
            val big = Size(
                sheet = 3.0, towerWidth = 40.0, towerHeight = 68.0, fingers = 7, battlement = 7.0, towerParts = 5,
                wallLength = 92.0, wallHeight = 46.0, wallBattlement = 7.0, merlon = 8.0, lattice = 4.0, bar = 2.0,
                keep = null,
            )
        }
    }

    /** A tower or keep panel; `a` and the other kind have opposite finger parity, so they interlock at the corners. */
    internal fun towerPanel(s: Size, w: Double, h: Double, a: Boolean): List<Polyline> {
        val t = s.sheet
        val n = s.fingers
        val top = h - s.battlement
        val part = w / s.towerParts
        val xs = buildList {
            add(0.0); add(t)
            for (i in 1 until s.towerParts) add(part * i)
            add(w - t); add(w)
        }
        val ys = buildList { for (j in 0..n) add(top * j / n); add(h) }
        // Index of the last column; columns 0 and nx are the sheet-thick strips that carry the
        // fingers.
        val nx = xs.size - 2
        val battlement = n
        val face = gridOutline(xs, ys) { i, j ->
            val edge = i == 0 || i == nx
            // In the battlement row, interior columns alternate starting with a merlon in column
            // 1, so an odd towerParts puts merlons at both sides. Below it, edge strips are filled
            // on even rows for A and odd rows for B; with 5 fingers, A gets rows 0, 2, 4 and B
            // rows 1, 3.
            if (j == battlement) (if (edge) a else (i - 1) % 2 == 0)
            else (if (edge) a == (j % 2 == 0) else true)
        }
        val paths = buildList {
            add(face)
            // slots that take the walls' end tabs
            val openWidth = t - 0.8
            val plankTop = s.wallHeight - s.wallBattlement
            for ((from, to) in tabBands) {
                // Lines up with the wall's tab rows. Mini: band 0.15..0.4 gives a tab at 3.3..8.8
                // and a slot at 3.25..8.85.
                add(rect(w / 2 - openWidth / 2, plankTop * from - 0.1 + KERF_Y_MM, openWidth, plankTop * (to - from) + 0.2 - 0.1))
            }
            // a cross cut between the upper slot and the battlement, if there is room
            val low = plankTop * tabBands[1].second + 0.1 + 2
            val high = top - 2
            if (high - low > 3.0) {
                val arm = max(1.2, w * 0.065)
                val cy = (low + high) / 2
                val half = (high - low) / 2
                add(cross(w / 2, cy, half, half * 0.6, arm))
            }
        }
        return paths
    }

    /** A wall face with merlons along the top and tabs at both ends; the gate wall also gets a lattice of
     *  square windows inside an arch. */
    internal fun wall(s: Size, gate: Boolean): List<Polyline> {
        val t = s.sheet
        val w = s.wallLength
        val h = s.wallHeight
        val top = h - s.wallBattlement
        // Mini: 60 / 6 rounds to 10, which becomes 11.
        var n = Math.round(w / s.merlon).toInt()
        // an odd count puts a merlon at both ends
        if (n % 2 == 0) n++
        val xs = buildList {
            // The outer columns, t wide beyond each end, hold the tabs; they are filled only in
            // rows 1 and 3, the two tabBands.
            add(-t); add(0.0)
            for (i in 1 until n) add(w * i / n)
            add(w); add(w + t)
        }
        val ys = buildList {
            add(0.0)
            for ((from, to) in tabBands) { add(top * from); add(top * to) }; add(top); add(h)
        }
        val nx = xs.size - 2
        // Rows run base, tab, middle, tab, upper band, then merlons.
        val merlonRow = ys.size - 2
        val face = gridOutline(xs, ys) { i, j ->
            if (i == 0 || i == nx) j == 1 || j == 3 else if (j == merlonRow) (i - 1) % 2 == 0 else true
        }
        val paths = mutableListOf(face)
        // gate: square windows, kept only where all four corners lie inside the arch
        if (gate) {
            val gw = w * 0.4
            val gh = top * 0.78
            val cx = w / 2
            val sill = s.bar * 2
            val r = gw / 2
            // Puts the top of the half circle at sill + gh.
            val spring = sill + gh - r
            val pitch = s.lattice + s.bar
            // Mini: gw 24, pitch 4.5, so 5 windows spanning 21 mm from x0 = 19.5, centred on cx.
            val countX = floor((gw - s.bar) / pitch).toInt()
            val x0 = cx - (countX * pitch - s.bar) / 2
            var y = sill + s.bar
            while (y + s.lattice <= sill + gh) {
                for (j in 0 until countX) {
                    val x = x0 + j * pitch
                    // The arch is convex, so four corners inside means the whole square is inside.
                    if (inArch(cx, r, sill, spring, x, y) && inArch(cx, r, sill, spring, x + s.lattice, y) &&
                        inArch(cx, r, sill, spring, x, y + s.lattice) && inArch(cx, r, sill, spring, x + s.lattice, y + s.lattice)
                    ) paths.add(rect(x, y, s.lattice, s.lattice))
                }
                y += pitch
            }
        }
        return paths
    }

    private fun rect(x: Double, y: Double, w: Double, h: Double): Polyline =
        Polyline(listOf(Point2(x, y), Point2(x + w, y), Point2(x + w, y + h), Point2(x, y + h)), true)

    /** A cross-shaped cut-out centred on (`cx`, `cy`): `hh` up and down, `hw` out to the sides, `arm` wide. */
    private fun cross(cx: Double, cy: Double, hh: Double, hw: Double, arm: Double): Polyline {
        val a = arm / 2
        val bar = cy + hh * 0.25
        return Polyline(listOf(
            Point2(cx - a, cy - hh), Point2(cx + a, cy - hh),
            Point2(cx + a, bar - a), Point2(cx + hw, bar - a),
            Point2(cx + hw, bar + a), Point2(cx + a, bar + a),
            Point2(cx + a, cy + hh), Point2(cx - a, cy + hh),
            Point2(cx - a, bar + a), Point2(cx - hw, bar + a),
            Point2(cx - hw, bar - a), Point2(cx - a, bar - a),
        ), true)
    }

    /** Traces the outline of the filled cells of the grid given by `xs` and `ys`, widened by the kerf. */
    private fun gridOutline(xs: List<Double>, ys: List<Double>, bond: (Int, Int) -> Boolean): Polyline {
        val nx = xs.size - 1
        val ny = ys.size - 1
        fun material(i: Int, j: Int) = i >= 0 && j >= 0 && i < nx && j < ny && bond(i, j)
        val next = HashMap<Pair<Int, Int>, Pair<Int, Int>>()
        fun edge(from: Pair<Int, Int>, to: Pair<Int, Int>) {
            next[from] = to
        }
        // Each exposed cell side becomes a directed edge with the material on its left, keyed by
        // its start vertex, so following `next` walks the boundary.
        for (i in 0 until nx) for (j in 0 until ny) {
            if (!material(i, j)) continue
            if (!material(i, j - 1)) edge(i to j, i + 1 to j)
            if (!material(i + 1, j)) edge(i + 1 to j, i + 1 to j + 1)
            if (!material(i, j + 1)) edge(i + 1 to j + 1, i to j + 1)
            if (!material(i - 1, j)) edge(i to j + 1, i to j)
        }
        val corners = mutableListOf<Pair<Int, Int>>()
        // Lowest row, then leftmost, so this vertex is on the outer boundary, and only the loop
        // through it is returned. With no material cells, minWith throws.
        val start = next.keys.minWith(compareBy({ it.second }, { it.first }))
        var cur = start
        do {
            val a = next.getValue(cur)
            val b = next.getValue(a)
            // keep only points where the direction turns
            if ((a.first - cur.first) * (b.second - a.second) - (a.second - cur.second) * (b.first - a.first) != 0) corners += a
            cur = a
        } while (cur != start)
        val pts = corners.indices.map { k ->
            val prev = corners[(k + corners.size - 1) % corners.size]; val c = corners[k]; val nxt = corners[(k + 1) % corners.size]
            val d1x = (c.first - prev.first).sign.toDouble(); val d1y = (c.second - prev.second).sign.toDouble()
            val d2x = (nxt.first - c.first).sign.toDouble(); val d2y = (nxt.second - c.second).sign.toDouble()
            // Moves each corner along the outward normals of its two edges, so every vertical edge
            // shifts out by KERF_X_MM and every horizontal edge by KERF_Y_MM; a bottom-right
            // corner entered going +x and left going +y lands at (x + 0.4, y - 0.05).
            Point2(xs[c.first] + (d1y + d2y) * KERF_X_MM, ys[c.second] - (d1x + d2x) * KERF_Y_MM)
        }
        return Polyline(pts, true)
    }

    /** Whether a point lies inside the gate arch: a rectangle up to `spring`, topped by a half circle of radius `r`. */
    private fun inArch(cx: Double, r: Double, sill: Double, spring: Double, x: Double, y: Double): Boolean = when {
        // Nothing bounds the top except the circle.
        x < cx - r || x > cx + r || y < sill -> false
        y <= spring -> true
        else -> (x - cx) * (x - cx) + (y - spring) * (y - spring) <= r * r
    }

    private fun normalised(p: Piece): Piece {
        val b = Shapes.bounds(p.paths)
        // Moves each piece's bounds to start at (0, 0); walls reach to -t and outlines grow by the
        // kerf, while sheets places pieces by offset from their origin.
        return Piece(p.name, p.paths.map { path -> path.mapped { Point2(it.x - b.minX, it.y - b.minY) } })
    }

    fun pieces(s: Size): List<Piece> = buildList {
        // Four towers of four panels, A and B alternating, so every corner joins an A to a B.
        repeat(4) {
            add(Piece("Tower panel A", towerPanel(s, s.towerWidth, s.towerHeight, true)))
            add(Piece("Tower panel B", towerPanel(s, s.towerWidth, s.towerHeight, false)))
            add(Piece("Tower panel A", towerPanel(s, s.towerWidth, s.towerHeight, true)))
            add(Piece("Tower panel B", towerPanel(s, s.towerWidth, s.towerHeight, false)))
        }
        add(Piece("Gate wall", wall(s, gate = true)))
        repeat(3) { add(Piece("Wall", wall(s, gate = false))) }
        // the keep: four panels, alternating A and B
        s.keep?.let { (kw, kh) ->
            repeat(4) { add(Piece("Keep panel ${if (it % 2 == 0) "A" else "B"}", towerPanel(s, kw, kh, it % 2 == 0))) }
        }
    }.map { normalised(it) }

    /** Packs the pieces onto sheets in rows, each piece placed at its (x, y) offset. */
    fun sheets(s: Size): List<List<Triple<Piece, Double, Double>>> {
        val out = mutableListOf(mutableListOf<Triple<Piece, Double, Double>>())
        var cx = 0.0
        var cy = 0.0
        var rowDepth = 0.0
        for (p in pieces(s)) {
            // The cx > 0 test places a piece wider than the sheet at the row start rather than
            // opening an empty row.
            if (cx > 0 && cx + p.width > SHEET_MM) {
                cx = 0.0
                cy += rowDepth + GAP_MM
                rowDepth = 0.0
            }
            // Checked after the row wrap, so a piece that no longer fits below goes to a new sheet
            // at the origin.
            if (cy + p.height > SHEET_MM) {
                out.add(mutableListOf())
                cx = 0.0
                cy = 0.0
                rowDepth = 0.0
            }
            out.last() += Triple(p, cx, cy)
            cx += p.width + GAP_MM
            rowDepth = maxOf(rowDepth, p.height)
        }
        return out
    }
    private const val KERF_X_MM = 0.4
    private const val KERF_Y_MM = 0.05
    const val SHEET_MM = 145.0
    private const val GAP_MM = 1.7999999999999998
    /**
     * Fractions of the wall's height below its battlement; wall tabs and tower slots both use
     * them.
     */
    private val tabBands = listOf(0.15 to 0.4, 0.6 to 0.85)
}
