package com.velnezo.core

/** A point (or offset) on the bed, in millimetres. */
data class Point2(val x: Double, val y: Double)
