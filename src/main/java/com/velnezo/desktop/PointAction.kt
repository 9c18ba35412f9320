/*
 * Declares the eleven point actions as plain enum constants, with no data or behaviour.
 */
package com.velnezo.desktop

enum class PointAction { DELETE, ADD, ADD_MIDDLE, CORNER, SMOOTH, BREAK_HERE, STRAIGHTEN, CURVE, ALIGN, JOIN, CLOSE }
