/*
 * Defines six alignment choices as a plain enum without properties or methods.
 */
package com.velnezo.desktop

enum class Align { LEFT, CENTER_X, RIGHT, TOP, CENTER_Y, BOTTOM }
