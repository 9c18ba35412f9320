package com.velnezo.core

/** A polyline with every point passed through [f]. */
fun Polyline.mapped(f: (Point2) -> Point2): Polyline =
    Polyline(points = points.map(f), closed = closed)
