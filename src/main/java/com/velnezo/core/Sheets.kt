package com.velnezo.core

import kotlin.math.abs

/**
 * Checks for stacked sheets: pieces that have nothing (or too little) underneath
 * them on the sheet below, and sheets that come off the laser in several loose
 * parts.
 *
 * Each piece knows which sheet it's cut from (1 = bottom) and sits on whatever
 * is on the sheet directly underneath it.
 *
 * Point-in-shape tests use GCodeGenerator's nesting maths.
 */
object Sheets {

    data class Piece(
        val id: String,
        val name: String,
        /** 1-based; higher numbers sit on top of lower ones. */
        val sheet: Int,
        val paths: List<Polyline>,
    )

    enum class Kind { NOTHING_UNDER, LOOSE }

    data class Issue(
        val sheet: Int,
        val kind: Kind,
        val itemIDs: List<String>,
        val message: String,
    )

    /** Area of the closed paths in the set, with holes subtracted. */
    fun area(paths: List<Polyline>): Double {
        val closed = paths.filter { it.closed }
        var total = 0.0
        for (p in closed) {
            var s = 0.0
            for (i in p.points.indices) {
                // Shoelace sum; the modulo wraps the last point back to the first. Unit square
                // (0,0),(1,0),(1,1),(0,1) gives s = 2, so area 1.
                val a = p.points[i]; val b = p.points[(i + 1) % p.points.size]
                s += a.x * b.y - b.x * a.y
            }
            // The absolute value makes winding direction irrelevant; the sign comes only from
            // nesting depth.
            val a = abs(s / 2.0)
            // Nesting depth among the other closed shapes: odd depth means this one is a hole.
            val depth = closed.count { other ->
                other !== p && GCodeGenerator.contains(other, p.points[0])
            }
            // An outline of 100 with a hole of 20 inside it gives 80; a shape inside that hole
            // sits at depth 2 and adds back.
            total += if (depth % 2 == 0) a else -a
        }
        return total
    }

    /**
     * The union of the pieces' paths, broken into independent islands, with
     * slivers of area 0.5 or less dropped.
     */
    private fun islands(pieces: List<Piece>, ops: ShapeOps): List<List<Polyline>> =
        Shapes.breakApart(ops.union(pieces.map { it.paths }))
            .filter { area(it) > 0.5 }

    /**
     * Reports, sheet by sheet from the top down, parts that are less than half
     * supported by the sheet below (or have no sheet below at all), and sheets
     * that fall apart into more than one part.
     */
    fun check(pieces: List<Piece>, ops: ShapeOps): List<Issue> {
        val sheets = pieces.groupBy { it.sheet }
        val issues = mutableListOf<Issue>()

        for (sheet in sheets.keys.sortedDescending()) {
            val mine = sheets[sheet] ?: continue
            val parts = islands(mine, ops)

            // Only the sheet numbered exactly one lower counts, so sheet 3 over sheet 1 with no
            // sheet 2 is reported as having nothing to sit on.
            val below = sheets[sheet - 1]
            // Sheet 1 and below sit on the bed and are never reported as unsupported.
            if (sheet > 1 && below != null) {
                // The whole lower sheet is the support. Fused, so two touching
                // pieces carry a joined part together rather than half each.
                val under = ops.union(below.map { it.paths })
                for (part in parts) {
                    val total = area(part)
                    if (total <= 0.0) continue
                    // "Carried" is the part's area inside the lower region.
                    val supported = area(ops.intersect(listOf(part, under)))
                    // Part area 100: support of 40 is reported as "too little", support under 5 as
                    // "nothing".
                    if (supported < total * 0.5) {
                        // Only the pieces on this sheet are reported.
                        val owners = checkOwners(mine, part)
                        // Falls back to a generic label when no piece has a point inside the
                        // outline.
                        val label = owners.firstOrNull()?.name ?: "A piece"
                        issues += Issue(sheet, Kind.NOTHING_UNDER,
                            owners.map { it.id },
                            "Sheet $sheet: “$label” has " +
                            (if (supported < total * 0.05) "nothing" else "too little") +
                            " under it on sheet ${sheet - 1}, so it can't be glued down.")
                    }
                }
            } else if (sheet > 1) {
                // One issue names every piece on the sheet.
                issues += Issue(sheet, Kind.NOTHING_UNDER,
                    mine.map { it.id },
                    "Sheet $sheet has nothing to sit on: sheet ${sheet - 1} is empty.")
            }

            // Checked for every sheet, including sheet 1, whatever the support result.
            if (parts.size > 1) {
                // Each island comes off the bed as its own physical piece.
                issues += Issue(sheet, Kind.LOOSE,
                    mine.map { it.id },
                    "Sheet $sheet comes off the laser in ${parts.size} separate pieces. " +
                    "Small loose pieces are hard to line up: join them with a bridge " +
                    "(Weld), or move them to another sheet.")
            }
        }

        return issues
    }

    /**
     * The silhouette of a whole sheet: the closed paths of the union of every
     * piece on it.
     */
    fun outline(pieces: List<Piece>, ops: ShapeOps) =
        ops.union(pieces.map { it.paths }).filter { it.closed }

    /** One layer of a layered picture: what to cut, and what to engrave. */
    data class PictureSheet(
        val sheet: Int,
        /** The region of this layer, clipped to the back sheet. */
        val cut: List<Polyline>,
        /** The part of this layer not hidden by the layers in front of it. */
        val engrave: List<Polyline>,
    )

    /**
     * Splits a picture into layers, back to front. The first layer is the back
     * shape; each front shape, clipped to the back, becomes the next layer if it
     * has any real area.
     *
     * Each layer engraves only what is not covered by the layers in front of it;
     * that covered area is first shrunk by [overlap] so neighbouring engravings
     * overlap slightly.
     */
    fun layeredPicture(
        back: List<Polyline>,
        fronts: List<List<Polyline>>,
        ops: ShapeOps,
        overlap: Double = 1.0,
    ): List<PictureSheet> {
        // Back to front. Everything is intersected with [back] so the artwork
        // cannot drift off the sheet it is meant to sit on.
        val backRegion = ops.union(listOf(back)).filter { it.closed }
        if (backRegion.isEmpty()) return emptyList()
        val regions = mutableListOf(backRegion)
        for (f in fronts) {
            val r = ops.intersect(listOf(f, backRegion))
            // Fronts that clip to 0.5 or less are dropped, so layer numbers count kept layers, not
            // positions in fronts.
            if (area(r) > 0.5) regions += r
        }

        /**
         * Layer i is covered by the union of all layers after it; the front layer has no cover and
         * engraves its whole region.
         */
        return regions.indices.map { i ->
            val covered = if (i + 1 < regions.size) ops.union(regions.subList(i + 1, regions.size))
                          else emptyList()
            // Shrinking the cover lets each engraving reach [overlap] under the layer in front.
            val hidden = if (covered.isEmpty()) emptyList()
                         else ops.inset(covered, overlap)
            PictureSheet(
                sheet = i + 1,
                cut = regions[i],
                engrave = if (hidden.isEmpty()) regions[i]
                          else ops.subtract(regions[i], listOf(hidden)),
            )
        }
    }

    /** Pieces on this sheet with at least one point inside the part's first outline. */
    private fun checkOwners(mine: List<Piece>, part: List<Polyline>): List<Piece> {
        // Only the part's first path is tested; an empty part has no owners.
        val outer = part.firstOrNull() ?: return emptyList()
        return mine.filter { p -> p.paths.any { l -> l.points.any { GCodeGenerator.contains(outer, it) } } }
    }
}
