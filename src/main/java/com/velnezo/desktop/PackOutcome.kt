/*
 * Holds three integer counts as a read-only value compared by content.
 */
package com.velnezo.desktop

data class PackOutcome(
    val packed: Int,
    val copies: Int,
    val leftOut: Int
)
