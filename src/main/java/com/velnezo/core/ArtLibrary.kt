/*
 * Builds a fixed catalogue of vector designs as closed polylines, mostly centred on the origin
 * within about ±1. Every shape passes through poly, which converts coordinate pairs to points and
 * reverses them when their shoelace area has the wrong sign, so default outlines wind
 * counter-clockwise and shapes asked for clockwise wind the opposite way. The designs list is
 * built lazily on first access from the public generator functions.
 */
package com.velnezo.core

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Library of starter artwork. All shapes are closed and roughly unit-sized. */
object ArtLibrary {

    /**
     * The id is simply the name, so two designs with the same name share an id.
     */
    data class Design(val name: String, val paths: List<Polyline>) { val id: String get() = name }

    val designs: List<Design> by lazy { listOf(
        Design("Heart", listOf(heart())),
        Design("Star", listOf(star(5, 0.42))),
        Design("Paw", paw()),
        Design("Pine tree", listOf(pineTree())),
        Design("Mountains", mountains()),
        Design("Moon", listOf(moon())),
        Design("Lightning", listOf(lightning())),
        Design("Leaf", leaf()),
        Design("Round frame", ring(1.0, 0.9)),
        Design("Badge", badge()),
        Design("Arrow", listOf(arrow())),
        Design("Sun", sun()),
    ) }

    /**
     * A counter-clockwise unit square has area +1, so it is kept with clockwise=false and reversed
     * with clockwise=true.
     */
    private fun poly(pts: List<Pair<Double, Double>>, clockwise: Boolean = false): Polyline {
        val p = Polyline(pts.map { Point2(it.first, it.second) }, closed = true)
        // Enforce design orientation via signed area (shoelace): <0 = CW, >0 = CCW.
        return if (clockwise == (signedArea(p.points) < 0)) p
               else Polyline(p.points.reversed(), closed = true)
    }

    /**
     * Halved shoelace sum, with the modulo wrapping the last point back to the first. An empty
     * list skips the loop and yields 0, which counts as counter-clockwise.
     */
    private fun signedArea(pts: List<Point2>): Double {
        var a = 0.0
        for (i in pts.indices) { val p = pts[i]; val q = pts[(i + 1) % pts.size]; a += p.x * q.y - q.x * p.y }
        return a / 2.0
    }

    /**
     * Samples n evenly spaced points without repeating the start, since the polyline is closed;
     * the default 72 gives 5-degree steps.
     */
    private fun circle(cx: Double, cy: Double, r: Double, n: Int = 72, clockwise: Boolean = false): Polyline =
        poly((0 until n).map { i -> val a = 2 * PI * i / n; Pair(cx + cos(a) * r, cy + sin(a) * r) }, clockwise)

    fun heart(): Polyline = poly((0 until 120).map { i ->
        val t = 2 * PI * i / 120
        val x = 16 * sin(t).pow(3)
        val y = 13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t)
        // At t = π, y = -13 - 5 + 2 - 1 = -17, putting the bottom tip at -1; x peaks at ±16.
        Pair(x / 17.0, y / 17.0)   // normalize to about +-1
    })

    /**
     * Alternates radius 1 and inner; the first vertex points straight up and each step turns
     * π/points, so 5 points give 10 vertices 36 degrees apart.
     */
    fun star(points: Int, inner: Double): Polyline = poly((0 until points * 2).map { i ->
        val r = if (i % 2 == 0) 1.0 else inner
        val a = PI / 2 + i * PI / points
        Pair(cos(a) * r, sin(a) * r)
    })

    fun paw(): List<Polyline> {
        val body = poly((0 until 60).map { i -> val a = 2 * PI * i / 60; Pair(cos(a) * 0.42, sin(a) * 0.34 - 0.25) })
        val toes = listOf(Triple(-0.55, 0.25, 0.17), Triple(-0.2, 0.52, 0.18), Triple(0.2, 0.52, 0.18), Triple(0.55, 0.25, 0.17))
            .map { (cx, cy, r) -> circle(cx, cy, r) }
        return listOf(body) + toes
    }

    fun pineTree(): Polyline = poly(listOf(
        Pair(0.0, 1.0), Pair(0.35, 0.55), Pair(0.20, 0.55), Pair(0.50, 0.15), Pair(0.30, 0.15),
        Pair(0.62, -0.30), Pair(0.10, -0.30), Pair(0.10, -0.55), Pair(-0.10, -0.55), Pair(-0.10, -0.30),
        Pair(-0.62, -0.30), Pair(-0.30, 0.15), Pair(-0.50, 0.15), Pair(-0.20, 0.55), Pair(-0.35, 0.55),
    ))

    fun mountains(): List<Polyline> {
        val peaks = poly(listOf(
            Pair(-1.0, -0.40), Pair(-0.35, 0.55), Pair(-0.10, 0.20), Pair(0.25, 0.75), Pair(1.0, -0.40),
        ))
        val sun = poly(listOf(Pair(0.25, 0.62), Pair(0.13, 0.47), Pair(0.20, 0.50), Pair(0.26, 0.42), Pair(0.33, 0.50), Pair(0.40, 0.45)), clockwise = true)
        return listOf(peaks, sun)
    }

    fun moon(): Polyline {
        val outer = (0..60).map { i -> val a = -PI / 2 + PI * i / 60; Pair(cos(a + PI), sin(a + PI)) }
        // Outer runs down the left half of the unit circle from (0,1) to (0,-1); inner returns
        // from (0.25,-0.92) through (-0.5,0) to (0.25,0.92), leaving a crescent.
        val inner = (0..60).map { i -> val a = PI / 2 - PI * i / 60; Pair(cos(a + PI) * 0.75 + 0.25, sin(a + PI) * 0.92) }
        return poly(outer + inner)
    }

    fun lightning(): Polyline = poly(listOf(
        Pair(0.15, 1.0), Pair(-0.45, 0.05), Pair(-0.05, 0.05), Pair(-0.25, -1.0), Pair(0.5, 0.15), Pair(0.08, 0.15), Pair(0.4, 1.0),
    ))

    fun leaf(): List<Polyline> {
        // The arc's circle is centred at (-half, 0) with a radius that makes it pass through (0,1)
        // and (0,-1), bulging right to about x = 0.57.
        val half = 0.60; val s = 1.0; val r = sqrt(half * half + s * s)
        val a0 = atan2(-s, half); val a1 = atan2(s, half)
        val right = (0..40).map { i -> val a = a0 + (a1 - a0) * i / 40; Pair(-half + cos(a) * r, sin(a) * r) }
        val left = right.map { Pair(-it.first, -it.second) }
        // The mirrored half begins and ends on the right arc's endpoints, so both are dropped to
        // avoid duplicate vertices.
        val outline = poly(right + left.drop(1).dropLast(1))
        val stem = poly(
            listOf(Pair(0.025, 0.8), Pair(0.025, -0.9), Pair(-0.025, -0.9), Pair(-0.025, 0.8)),
            clockwise = true,
        )
        return listOf(outline, stem)
    }

    fun ring(outer: Double, inner: Double): List<Polyline> =
        listOf(circle(0.0, 0.0, outer), circle(0.0, 0.0, inner, clockwise = true))

    fun badge(): List<Polyline> =
        listOf(star(16, 0.88), circle(0.0, 0.0, 0.72, clockwise = true), circle(0.0, 0.0, 0.64))

    fun arrow(): Polyline = poly(listOf(
        Pair(-1.0, 0.12), Pair(0.45, 0.12), Pair(0.45, 0.4), Pair(1.0, 0.0),
        Pair(0.45, -0.4), Pair(0.45, -0.12), Pair(-1.0, -0.12),
    ))

    fun sun(): List<Polyline> {
        // 24 vertices alternating radius 1.0 and 0.62 give 12 rays.
        val rays = poly((0 until 24).map { i ->
            val a = 2 * PI * i / 24
            val r = if (i % 2 == 0) 1.0 else 0.62
            Pair(cos(a) * r, sin(a) * r)
        })
        return listOf(rays, circle(0.0, 0.0, 0.50, clockwise = true), circle(0.0, 0.0, 0.42))
    }
}
