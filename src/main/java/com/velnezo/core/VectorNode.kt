package com.velnezo.core

/** A path node: anchor plus optional incoming/outgoing bezier handles. A node without handles is a
 *  straight corner. */
data class VectorNode(
    val p: Point2,
    val hIn: Point2? = null,
    val hOut: Point2? = null,
    val smooth: Boolean = false
)
