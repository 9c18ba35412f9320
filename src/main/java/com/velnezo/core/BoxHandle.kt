/*
 * Eight box handles, each pulling by -1, 0 or 1 per axis; corners pull both.
 */
package com.velnezo.core

enum class BoxHandle(val pullX: Int, val pullY: Int) {
    BOTTOM_LEFT(-1, -1), BOTTOM(0, -1), BOTTOM_RIGHT(1, -1),
    RIGHT(1, 0), TOP_RIGHT(1, 1), TOP(0, 1), TOP_LEFT(-1, 1), LEFT(-1, 0);

    val isCorner get() = pullX != 0 && pullY != 0
}
