/*
 * Mints ids and repairs text-on-path links after items are copied under new ids, as
 * duplicateSelection does with its copies.
 */
package com.velnezo.core

import java.util.UUID

/**
 * Shared identifier generation: a random UUID, uppercased.
 */
fun newId(): String = UUID.randomUUID().toString().uppercase()

/**
 * Re-point text-on-path item links after ids were re-minted.
 *
 * Maps each position's original id to the new item's id and rewrites the
 * `onPath.shapeID` links accordingly. Items are positionally aligned with
 * [originals]; text whose shape is not among them keeps its link.
 */
fun List<JobItem>.relinkingText(originals: List<JobItem>): List<JobItem> {
    // Without equal lengths, positions can't be paired, so no links are rewritten.
    if (size != originals.size) return this
    // Pairs old and new ids by position. If an old id appears twice, the later pairing wins.
    val newID = originals.map { it.id }.zip(map { it.id }).toMap()
    // Items with no onPath link pass through unchanged. Otherwise only the link's shapeID is
    // replaced, so a caption on a copied shape follows that copy.
    return map { item ->
        val link = item.textStyle.onPath ?: return@map item
        // A missing shapeID, or one not among the originals, leaves the item as it was.
        val mapped = link.shapeID?.let { newID[it] } ?: return@map item
        item.copy(textStyle = item.textStyle.copy(onPath = link.copy(shapeID = mapped)))
    }
}
