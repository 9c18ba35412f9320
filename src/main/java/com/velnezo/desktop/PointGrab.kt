package com.velnezo.desktop

import com.velnezo.core.NodeRef
import com.velnezo.core.Point2

/**
 * What a drag is moving.
 */
sealed interface PointGrab {
    /** Nodes moved as a group, led by [lead]. */
    data class Nodes(val lead: NodeRef, val leadStart: Point2, val pointerStart: Point2) : PointGrab

    /** A single Bézier handle: dragging it bends the curve. */
    data class Handle(val ref: NodeRef, val out: Boolean) : PointGrab

    /** A click on a curve segment; [t] is the curve parameter at the click. */
    data class Segment(val segment: SegmentRef, val t: Double) : PointGrab

    /** Empty space drag: rubber-band (box) selection. */
    object Box : PointGrab
}
