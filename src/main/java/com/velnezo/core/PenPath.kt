/*
 * Bundles a list of points with closed and smooth flags.
 */
package com.velnezo.core

data class PenPath(
    val points: List<Point2>,
    val closed: Boolean,
    val smooth: Boolean
)
