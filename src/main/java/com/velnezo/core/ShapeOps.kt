package com.velnezo.core

/**
 * **Boolean / offset ops on polylines.** Implementations provide [weld] and [outline]; the other
 * operations have simple fallbacks built on those.
 */
interface ShapeOps {

    fun weld(paths: List<Polyline>): List<Polyline>

    fun outline(paths: List<Polyline>, distance: Double): List<Polyline>

    /** Falls back to the plain [outline], ignoring [holes]. */
    fun outline(paths: List<Polyline>, distance: Double, holes: Boolean): List<Polyline> =
        outline(paths, distance)

    /** Welds every path of every shape together. */
    fun union(shapes: List<List<Polyline>>): List<Polyline> = weld(shapes.flatten())

    /** Fallback: returns [base] unchanged. */
    fun subtract(base: List<Polyline>, cutters: List<List<Polyline>>): List<Polyline> = base

    /** Fallback: keeps the closed paths only, without offsetting them. */
    fun inset(paths: List<Polyline>, distance: Double): List<Polyline> = paths.filter { it.closed }

    /** Fallback: returns the first shape, or nothing. */
    fun intersect(shapes: List<List<Polyline>>): List<Polyline> = shapes.firstOrNull() ?: emptyList()
}
