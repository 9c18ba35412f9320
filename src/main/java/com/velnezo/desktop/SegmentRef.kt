/*
 * Holds the path and segment integers that PointGrab.Segment uses to name a clicked curve segment.
 */
package com.velnezo.desktop

data class SegmentRef(val path: Int, val segment: Int)
