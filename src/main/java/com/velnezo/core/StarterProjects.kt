/*
 * Builds ready-to-burn Documents for the one-tap starter projects. Each Project pairs display text
 * with a private make lambda; given a machine profile and an optional picture, it builds layers
 * that prefer the profile's own material presets, plus JobItems that carry polylines or an image.
 * The geometry comes from helpers in this object: the dragonfly body and wings, finger-jointed
 * dice faces grown by the kerf and their pips, and triangle tiles and angled clips for the
 * press-fit polyhedra. Castle projects are generated one per sheet from Castle.sheets. Where a
 * project both marks and cuts, the marking layer comes before the cut layer in the Document's
 * layer list.
 */
package com.velnezo.core

import kotlin.math.sign

/** A polyline with every point passed through [f]. */
fun Polyline.mapped(f: (Point2) -> Point2): Polyline =
    Polyline(points = points.map(f), closed = closed)

/**
 * One-tap starter projects, each ready to burn: a plain builder over the vector and
 * document types that makes its [Document] for the given machine profile.
 */
object StarterProjects {

    // make is private, so document() is the only way to run it; fixedSize, needsPicture and pro
    // are plain flags that the make lambdas themselves never read.
    class Project(
        val id: String,
        val name: String,
        val summary: String,
        val material: String,                // what to use
        val howTo: String,                   // the finishing steps
        val fixedSize: Boolean,              // true: made at one size
        /** True when the project needs a picture supplied. */
        val needsPicture: Boolean,
        /** True for the premium designs. */
        val pro: Boolean = false,
        private val make: (MachineProfile, ByteArray?) -> Document,
    ) {
        /**
         * Runs make on every call, so each call returns freshly built layers and items; with the
         * default null picture, the coaster returns a Document that has its layer but no items.
         */
        fun document(profile: MachineProfile, picture: ByteArray? = null): Document = make(profile, picture)
    }

    // Used as the tab depth t for dragonflyBody and dragonflyWings, so the wing slot comes out t +
    // 0.2 = 2.2 mm wide.
    const val DRAGONFLY_SHEET_MM = 2.0

    // Swapping x and y turns the wings to run along x, the same way as the body. The wings sit 6
    // mm below the body's height, and the body is centred across the wings' width by (wb.width -
    // bb.width) / 2.
    val dragonfly = Project(
        id = "dragonfly",
        name = "Dragonfly 3D puzzle",
        summary = "Two pieces cut from balsa that slot together",
        material = "Balsa",
        howTo = "Use 2 mm balsa (about 1/16 in). Burn, let it cool, then push both pieces out. " +
            "Slide the slot in the middle of the wings down over the little tab on the dragonfly's back.",
        fixedSize = true,
        needsPicture = false,
        make = { profile, _ ->
            val cut = cutLayer(profile, "Balsa", 2)
            val t = DRAGONFLY_SHEET_MM
            val wings = dragonflyWings(t).map { poly -> poly.mapped { Point2(it.y, it.x) } }
            val body = dragonflyBody(t)
            val wb = Shapes.bounds(wings)
            val bb = Shapes.bounds(body)
            Document(
                layers = listOf(cut),
                items = listOf(
                    JobItem(name = "Wings", layerID = cut.id, content = ItemContent.Shape(wings),
                        x = 0.0, y = bb.height + 6, width = wb.width, height = wb.height),
                    JobItem(name = "Body", layerID = cut.id, content = ItemContent.Shape(body),
                        x = (wb.width - bb.width) / 2, y = 0.0, width = bb.width, height = bb.height),
                ),
            )
        },
    )

    // The library heart is scaled evenly to 60 mm wide and moved so its bounds start at 0,0. The 5
    // mm hole is shifted by w / 2 - 2.5 across and 0.62 of the scaled height down, and it shares
    // the heart's item, so both are cut together.
    val heartOrnament = Project(
        id = "heart-ornament",
        name = "Heart ornament",
        summary = "Cut-out heart with a hanging hole",
        material = "Balsa",
        howTo = "Use 2 mm balsa or thin basswood. Burn, let it cool, push the heart out and " +
            "thread a ribbon through the hole. Add a name with Text first if you like.",
        fixedSize = false,
        needsPicture = false,
        make = { profile, _ ->
            val cut = cutLayer(profile, "Balsa", 2)
            val w = 60.0
            val heart = ArtLibrary.designs.first { it.name == "Heart" }.paths
            val hb = Shapes.bounds(heart)
            val scale = w / hb.width
            val outline = heart.map { p -> p.mapped { Point2((it.x - hb.minX) * scale, (it.y - hb.minY) * scale) } }
            val h = hb.height * scale
            val hole = Shapes.ellipse(5.0, 5.0).map { p ->
                p.mapped { Point2(it.x + w / 2 - 2.5, it.y + h * 0.62) }
            }
            Document(
                layers = listOf(cut),
                items = listOf(JobItem(
                    name = "Heart", layerID = cut.id, content = ItemContent.Shape(outline + hole),
                    x = 0.0, y = 0.0, width = w, height = h,
                )),
            )
        },
    )

    // The starting layer is 35% at 3000 with Stucki dither. A slate IMAGE preset overrides it when
    // present, and then lineInterval is forced to FINE whatever the preset said.
    val velneZoCoaster = Project(
        id = "bb-coaster",
        name = "VelneZo slate coaster",
        summary = "The detailed badger on a 4 in slate coaster",
        material = "Slate",
        howTo = "Lay a 4 in (100 mm) slate coaster on the bed. Don't oil it afterwards: oil " +
            "dulls the marks. Seal with matte clear spray or paste wax if you like.",
        fixedSize = false,
        needsPicture = true,
        make = { profile, picture ->
            // The profile's slate photo preset if it has one, always at fine detail.
            val preset = profile.materials.firstOrNull {
                // Only the first preset that matches both the material name and IMAGE mode is
                // used.
                it.material == "Slate" && it.mode == LayerMode.IMAGE
            }
            var layer = Layer(name = "Photo", mode = LayerMode.IMAGE, powerPercent = 35.0,
                speed = 3000.0, dither = DitherMethod.STUCKI).let { l -> if (preset != null) l.applying(preset) else l }
            layer = layer.copy(lineInterval = Layer.Detail.FINE.interval)
            if (picture == null) {
                // With no picture the layer is still returned, so settings exist before an image
                // is added.
                Document(listOf(layer), emptyList())
            } else {
                Document(
                    layers = listOf(layer),
                    items = listOf(JobItem(
                        name = "VelneZo", layerID = layer.id,
                        content = ItemContent.Image(picture, ImageAdjustments()),
                        x = 0.0, y = 0.0, width = 90.0, height = 90.0,
                    )),
                )
            }
        },
    )

    /** Dice are cut to a fixed 30 mm cube, sized for 3 mm (1/8 in) basswood. */
    const val DICE_SIZE_MM = 30.0
    // Also the default sheet for plywoodCutLayer, where this value alone maps to the plain
    // "Basswood" preset name.
    const val DICE_SHEET_MM = 3.0
    // Passed as both the finger depth for diceFace and the sheet thickness for plywoodCutLayer,
    // which then looks for "Basswood, 2 mm".
    const val DICE_THIN_SHEET_MM = 2.0

    // The 8/7 speed bump is applied after any preset. For example, a speed of 2000 becomes
    // round(2285.71) = 2286.
    val dice = Project(
        id = "dice",
        name = "Dice (1/8 in basswood)",
        summary = "Six pieces that lock together into a 30 mm cube",
        material = "Basswood",
        howTo = "Use 1/8 in (3 mm) basswood. The dots burn first, then the pieces cut out in " +
            "several passes; check they've cut through before you lift the wood. Push them out. " +
            "Dots face out, and opposite sides add up to 7 (1 and 6, 2 and 5, 3 and 4). Lay 6 " +
            "down, stand 2, 5, 3 and 4 loosely around it, press them all in together, then press " +
            "1 on top. It holds on its own; a dab of wood glue on the joints makes it tough " +
            "enough to roll.",
        fixedSize = true,
        needsPicture = false,
        make = { profile, _ ->
            // Dots burn at the basswood fill preset, a little faster on the thicker sheet.
            var dots = Layer(name = "Dots", mode = LayerMode.FILL, powerPercent = 80.0, speed = 2000.0)
            profile.materials.firstOrNull { it.material == "Basswood" && it.mode == LayerMode.FILL }
                ?.let { dots = dots.applying(it) }
            dots = dots.copy(speed = Math.round(dots.speed * 8 / 7).toDouble())
            diceDocument(DICE_SHEET_MM, dots, plywoodCutLayer(profile))
        },
    )

    // Same dots setup as dice but without the 8/7 speed bump, and the cut layer is asked for the 2
    // mm sheet so a different preset name or pass count applies.
    val diceThin = Project(
        id = "dice-2mm",
        name = "Dice (2 mm basswood)",
        summary = "The same 30 mm dice, for 2 mm basswood: fits the sample square that came with your laser",
        material = "Basswood",
        howTo = "Use 2 mm (about 5/64 in) basswood. The dots burn first, then the pieces " +
            "cut out; check they've cut through before you lift the wood. On 2 mm balsa, set " +
            "Cut to 80% at 1500 mm/min instead. Push them out. Dots face out, and opposite " +
            "sides add up to 7 (1 and 6, 2 and 5, 3 and 4). Lay 6 down, stand 2, 5, 3 and 4 " +
            "loosely around it, press them all in together, then press 1 on top. It holds on " +
            "its own; a dab of wood glue on the joints makes it tough enough to roll.",
        fixedSize = true,
        needsPicture = false,
        make = { profile, _ ->
            var dots = Layer(name = "Dots", mode = LayerMode.FILL, powerPercent = 80.0, speed = 2000.0)
            profile.materials.firstOrNull { it.material == "Basswood" && it.mode == LayerMode.FILL }
                ?.let { dots = dots.applying(it) }
            diceDocument(DICE_THIN_SHEET_MM, dots, plywoodCutLayer(profile, DICE_THIN_SHEET_MM))
        },
    )

    // Check: (-√5/3)² + (2/3)² = 5/9 + 4/9 = 1. The 10 tiles and 15 clips are half of the
    // icosahedron's 20 faces and 30 edges, laid in rows of 5.
    val ball = Project(
        id = "ball",
        name = "Press-fit ball",
        summary = "20 triangles and 30 clips snap into a 9 cm ball",
        material = "Basswood",
        howTo = "Use 1/8 in (3 mm) basswood. Burn this sheet twice: each one has half the " +
            "triangles and clips. Check the pieces have cut through before you lift the wood. " +
            "Slide a clip into the notch on the edge of a triangle, then the next triangle " +
            "onto the clip's other notch, five triangles around every point. No glue needed.",
        fixedSize = true,
        needsPicture = false,
        pro = true,
        make = { profile, _ ->
            // Icosahedron: cosine and sine of its dihedral angle.
            kitDocument(48.0, -kotlin.math.sqrt(5.0) / 3, 2.0 / 3,
                tiles = 10, tilesPerRow = 5,
                clips = 15, clipsPerRow = 5,
                plywoodCutLayer(profile))
        },
    )

    // Check: (1/3)² + (2√2/3)² = 1/9 + 8/9 = 1. The 4 tiles go in two rows of 2 and the 6 clips in
    // one row.
    val pyramid = Project(
        id = "pyramid",
        name = "Press-fit pyramid",
        summary = "4 triangles and 6 clips snap into a pyramid",
        material = "Basswood",
        howTo = "Use 1/8 in (3 mm) basswood. Check the pieces have cut through before you " +
            "lift the wood. Slide a clip into the notch on the edge of a triangle, then the " +
            "next triangle onto the clip's other notch, three triangles around every point. " +
            "No glue needed.",
        fixedSize = true,
        needsPicture = false,
        pro = true,
        make = { profile, _ ->
            // Tetrahedron: cosine and sine of its dihedral angle.
            kitDocument(70.0, 1.0 / 3, 2 * kotlin.math.sqrt(2.0) / 3,
                tiles = 4, tilesPerRow = 2,
                clips = 6, clipsPerRow = 6,
                plywoodCutLayer(profile))
        },
    )

    // The Celtic Dara knot, as two puzzles: pieces that fit back in their frame, and a jigsaw.
    const val KNOT_JIGSAW_MM = 105.0
    // Passed to Puzzle.jigsawCuts together with the 105 mm side.
    const val KNOT_JIGSAW_PIECES = 3

    // Pieces and tips are both shifted 60 mm on each axis. Each item's x, y, width and height are
    // taken from its own shifted path bounds, so the item frames match where the paths lie.
    val knotPuzzle = Project(
        id = "dara-puzzle",
        name = "Father & daughter knot puzzle",
        summary = "The Celtic Dara knot in 12 pieces that fit back in their frame",
        material = "Basswood",
        howTo = "Use two 1/8 in (3 mm) basswood squares, about 6 in. Centre the design on one " +
            "and burn it: the 12 knot pieces cut out of it, and what's left is the frame. Check " +
            "they've cut through before you lift the wood. Glue the frame onto the second " +
            "square (the bottom of the tray), and press any loose centre bits back into their " +
            "holes with a dot of glue. Then take the pieces out, mix them up, and put the knot " +
            "back together. On 2 mm basswood, set Cut to 100% at 700 mm/min and 2 passes. The " +
            "Dara knot (Irish 'doire', oak) is often given as the bond between father and daughter.",
        fixedSize = false,
        needsPicture = false,
        pro = true,
        make = { profile, _ ->
            // The tips layer comes before the cut, so it burns while the pieces are still held.
            var tips = Layer(name = "Tips", mode = LayerMode.LINE, powerPercent = 80.0, speed = 2000.0)
            profile.materials.firstOrNull { it.material == "Basswood" && it.mode == LayerMode.FILL }
                ?.let { tips = tips.applying(it) }
            val cut = plywoodCutLayer(profile)
            val off = { p: Point2 -> Point2(p.x + 60.0, p.y + 60.0) }
            val pieces = Puzzle.daraPieces().map { p -> p.mapped(off) }
            val small = Puzzle.daraTips().map { p -> p.mapped(off) }
            val pb = Shapes.bounds(pieces)
            val tb = Shapes.bounds(small)
            Document(
                layers = listOf(tips, cut),
                items = listOf(
                    JobItem(name = "Knot tips", layerID = tips.id, content = ItemContent.Shape(small),
                        x = tb.minX, y = tb.minY, width = tb.width, height = tb.height),
                    JobItem(name = "Knot pieces", layerID = cut.id, content = ItemContent.Shape(pieces),
                        x = pb.minX, y = pb.minY, width = pb.width, height = pb.height),
                ))
        },
    )

    // The scale is 105 × 0.85 / 120 = 0.74375, and the knot is centred on b / 2 = 52.5 mm. The
    // edge rectangle is a separate b × b item at the origin on the cut layer, next to the jigsaw
    // cuts.
    val knotJigsaw = Project(
        id = "dara-jigsaw",
        name = "Father & daughter knot jigsaw",
        summary = "The Celtic Dara knot on a 9-piece jigsaw",
        material = "Basswood",
        howTo = "Use 1/8 in (3 mm) basswood, about 6 in square, and centre the design on it. " +
            "The knot burns first, then the pieces cut out; the rest of your square is the " +
            "frame. On 2 mm basswood, set Cut to 100% at 700 mm/min and 2 passes. Check the " +
            "pieces have cut through before you lift the wood, then mix them up and put the " +
            "knot back together in the frame.",
        fixedSize = false,
        needsPicture = false,
        pro = true,
        make = { profile, _ ->
            var knot = Layer(name = "Knot", mode = LayerMode.LINE, powerPercent = 80.0, speed = 2000.0)
            profile.materials.firstOrNull { it.material == "Basswood" && it.mode == LayerMode.FILL }
                ?.let { knot = knot.applying(it) }
            val cut = plywoodCutLayer(profile)
            val b = KNOT_JIGSAW_MM
            val scale = b * 0.85 / 120.0
            val lines = (Puzzle.daraPieces() + Puzzle.daraTips()).map { poly ->
                poly.mapped { Point2(b / 2 + it.x * scale, b / 2 + it.y * scale) }
            }
            val cuts = Puzzle.jigsawCuts(b, KNOT_JIGSAW_PIECES)
            val edge = Shapes.rectangle(b, b)
            val kb = Shapes.bounds(lines)
            val cb = Shapes.bounds(cuts)
            Document(
                layers = listOf(knot, cut),
                items = listOf(
                    JobItem(name = "Knot", layerID = knot.id, content = ItemContent.Shape(lines),
                        x = kb.minX, y = kb.minY, width = kb.width, height = kb.height),
                    JobItem(name = "Puzzle pieces", layerID = cut.id, content = ItemContent.Shape(cuts),
                        x = cb.minX, y = cb.minY, width = cb.width, height = cb.height),
                    JobItem(name = "Puzzle edge", layerID = cut.id, content = ItemContent.Shape(edge),
                        x = 0.0, y = 0.0, width = b, height = b),
                ))
        },
    )

    /** Assembly steps shared by every castle sheet. */
    const val CASTLE_HOW_TO =
        "Use 1/8 in (3 mm) basswood squares, about 6 in, and burn every sheet. Check the " +
        "pieces have cut through before you lift the wood. " +
        "Towers: each one is two panels whose bottom corners stick out (A) and two whose " +
        "corners are cut in (B); stand them A, B, A, B around a square and press the corner " +
        "fingers together. " +
        "Walls: push the tabs on each end into the slots of two towers, the gate wall at the " +
        "front. Four walls close the courtyard; leave the back one out for a U-shape. " +
        "A dab of wood glue on the joints makes it permanent. " +
        "The slots are sized for 1/8 in (3 mm) basswood."

    /**
     * One castle size as projects, one per sheet; each sheet's summary counts the
     * pieces on it.
     */
    fun castleSheets(size: Castle.Size, id: String, name: String): List<Project> {
        // Each entry of a sheet is read as a piece plus its x and y on that sheet. The piece's
        // name, paths and size become one JobItem.
        val sheets = Castle.sheets(size)
        return sheets.indices.map { i ->
            // Count what's on this sheet, by what the piece is rather than its label.
            val counts = mutableListOf<Pair<String, Int>>()
            // Kinds are counted in a list of pairs rather than a map, so the summary keeps the
            // order in which pieces first appear on the sheet.
            for ((piece, _, _) in sheets[i]) {
                // Removing " A" and " B" merges the two variants. For example, pieces named "Tower
                // panel A" and "Tower panel B" both count as "Tower panel".
                val kind = piece.name.replace(" A", "").replace(" B", "")
                val k = counts.indexOfFirst { it.first == kind }
                // Adds one to an existing kind, or else appends it with a count of 1.
                if (k >= 0) counts[k] = kind to (counts[k].second + 1)
                else counts.add(kind to 1)
            }
            // A single piece is shown without a number; more get the count and a plain "s". For
            // example, two tower panels and one wall give "2 tower panels, wall", which becomes "2
            // tower panels, wall" after the first character is uppercased.
            val summary = counts.joinToString(", ") { (label, n) ->
                if (n == 1) label.lowercase() else "$n ${label.lowercase()}s"
            }
            // Ids and names are numbered from 1. For example, the first of three mini sheets is
            // "castle-mini-1", named "Mini castle, sheet 1 of 3".
            Project(
                id = "$id-${i + 1}",
                name = "$name, sheet ${i + 1} of ${sheets.size}",
                summary = summary.replaceFirstChar { it.uppercase() },
                material = "Basswood",
                howTo = CASTLE_HOW_TO,
                fixedSize = true,
                needsPicture = false,
                pro = true,
                make = { profile, _ ->
                    val cut = plywoodCutLayer(profile)
                    Document(
                        layers = listOf(cut),
                        items = sheets[i].map { (piece, x, y) ->
                            JobItem(name = piece.name, layerID = cut.id,
                                content = ItemContent.Shape(piece.paths),
                                x = x, y = y, width = piece.width, height = piece.height)
                        },
                    )
                },
            )
        }
    }

    // Built once, when the object is initialised; the same applies to bigCastle and to all.
    val miniCastle: List<Project> = castleSheets(Castle.Size.mini, "castle-mini", "Mini castle")

    // Included in all, but available drops every id that starts with "castle-big-".
    val bigCastle: List<Project> = castleSheets(Castle.Size.big, "castle-big", "Castle")

    /** Every starter project, castle sheets included. */
    val all: List<Project> = listOf(dragonfly, heartOrnament, velneZoCoaster,
        dice, diceThin, ball, pyramid, knotPuzzle, knotJigsaw) +
        miniCastle +
        bigCastle

    /** Projects not offered yet. */
    private val notYetReleased = setOf("ball", "dara-puzzle", "dara-jigsaw")

    /** What is offered now: [all] without the unreleased projects, the big castle and the fortress. */
    val available: List<Project>
        get() = all.filter { p ->
            p.id !in notYetReleased && !p.id.startsWith("castle-big-") && !p.id.startsWith("fortress-")
        }

    /**
     * The basswood cut layer for a [sheet] mm sheet: the profile's own line preset for
     * that material when it has one, else 100% at 700 mm/min with passes by laser power.
     */
    fun plywoodCutLayer(profile: MachineProfile, sheet: Double = DICE_SHEET_MM): Layer {
        // Fallback settings for when no preset is found; only passes change after this.
        val base = Layer(name = "Cut", mode = LayerMode.LINE, powerPercent = 100.0, speed = 700.0)
        // A 3.0 mm sheet asks for "Basswood". Any other whole size prints without a decimal, so
        // 2.0 gives "Basswood, 2 mm", while 2.5 gives "Basswood, 2.5 mm".
        val needed = if (sheet == DICE_SHEET_MM) "Basswood"
            else "Basswood, ${if (sheet % 1 == 0.0) sheet.toInt() else sheet} mm"
        // The return inside let leaves the function with the preset applied on top of base, and
        // the pass table below is skipped.
        profile.materials.firstOrNull { it.material == needed && it.mode == LayerMode.LINE }
            ?.let { return base.applying(it) }
        // No preset: more passes for thicker sheets and weaker lasers (7 W when unknown).
        val w = profile.laserWatts ?: 7.0
        val perMm = if (sheet <= 2) (if (w >= 10) 1 else if (w >= 7) 2 else 3)
            else (if (w >= 10) 3 else if (w >= 7) 4 else 6)
        return base.copy(passes = perMm)
    }

    // Unlike plywoodCutLayer, passes is always overwritten, even when a LINE preset for the
    // material was applied.
    fun cutLayer(profile: MachineProfile, material: String, passes: Int): Layer {
        val base = Layer(name = "Cut", mode = LayerMode.LINE, powerPercent = 80.0, speed = 1500.0)
        val preset = profile.materials.firstOrNull { it.material == material && it.mode == LayerMode.LINE }
        return (preset?.let { base.applying(it) } ?: base).copy(passes = passes)
    }

    /** The body outline, with a tab of depth [t] on its back for the wing slot, plus the eye. */
    fun dragonflyBody(t: Double): List<Polyline> {
        // The outline starts at the nose (-57, 0) and runs along the upper edge (negative y) to
        // the rounded tail near x = 56. It then comes back along the lower edge, about 113 mm long
        // in all.
        val p = Path2D(Point2(-57.0, 0.0))
        p.curve(Point2(-57.0, -8.0), Point2(-47.0, -9.0), Point2(-42.0, -6.0)) // head
        p.line(Point2(-12.0, -6.0))
        p.curve(Point2(-6.0, -6.0), Point2(-4.0, -2.0), Point2(0.0, -2.0))
        p.line(Point2(50.0, -1.5))  // tapering abdomen
        p.curve(Point2(56.0, -1.5), Point2(56.0, 1.5), Point2(50.0, 1.5)) // rounded tail end
        p.line(Point2(0.0, 2.0))
        p.curve(Point2(-4.0, 2.0), Point2(-6.0, 6.0), Point2(-12.0, 6.0))
        // The tab the wing slot slides over.
        p.line(Point2(-18.0, 6.0))
        // The tab reaches t beyond y = 6 between x = -18 and x = -34, so it is 16 mm long for any
        // t.
        p.line(Point2(-18.0, 6 + t))
        p.line(Point2(-34.0, 6 + t))
        p.line(Point2(-34.0, 6.0))
        p.line(Point2(-42.0, 6.0))
        p.curve(Point2(-47.0, 9.0), Point2(-57.0, 8.0), Point2(-57.0, 0.0))
        val eye = Shapes.ellipse(3.0, 3.0).map { pl ->
            pl.mapped { Point2(it.x - 52.0, it.y + 0.5) }
        }
        return listOf(p.polyline) + eye
    }

    /** Both wings as one outline, with a slot across the middle for the body's tab. */
    fun dragonflyWings(t: Double): List<Polyline> {
        // Traced as one outline from (-12, 0) through four lobes. Two lobes reach to y ≈ ±60 on
        // each side of a centre strip that spans x -12..12.
        val w = Path2D(Point2(-12.0, 0.0))
        w.line(Point2(-12.0, 3.0))
        w.curve(Point2(-16.0, 20.0), Point2(-13.0, 55.0), Point2(-5.0, 60.0))
        w.curve(Point2(2.0, 62.0), Point2(2.0, 30.0), Point2(0.0, 6.0))
        w.curve(Point2(2.0, 30.0), Point2(6.0, 57.0), Point2(13.0, 55.0))
        w.curve(Point2(19.0, 52.0), Point2(15.0, 20.0), Point2(12.0, 3.0))
        w.line(Point2(12.0, -3.0))
        w.curve(Point2(15.0, -20.0), Point2(19.0, -52.0), Point2(13.0, -55.0))
        w.curve(Point2(6.0, -57.0), Point2(2.0, -30.0), Point2(0.0, -6.0))
        w.curve(Point2(2.0, -30.0), Point2(2.0, -62.0), Point2(-5.0, -60.0))
        w.curve(Point2(-13.0, -55.0), Point2(-16.0, -20.0), Point2(-12.0, -3.0))
        w.line(Point2(-12.0, 0.0))
        // The slot is 16.4 mm long (±8.2) against the tab's 16 mm, which also leaves 0.2 mm of
        // play along its length.
        val slot = t + 0.2 // 0.1 mm clearance on each side of the tab
        val slotShape = Polyline(
            listOf(Point2(-8.2, -slot / 2), Point2(8.2, -slot / 2),
                   Point2(8.2, slot / 2), Point2(-8.2, slot / 2)),
            closed = true,
        )
        return listOf(w.polyline, slotShape)
    }

    // ---------------------------------------------------------------- dice

    /** Half the kerf, added around each face outline so the cut lands on the true edge. */
    const val DICE_KERF_HALF_MM = 0.05

    /** The kerf allowance along x and y; the same for every sheet thickness. */
    @Suppress("UNUSED_PARAMETER")
    fun diceKerf(t: Double): Pair<Double, Double> = DICE_KERF_HALF_MM to DICE_KERF_HALF_MM

    /** Outline of die face [value] (1..6): an [s] mm square with finger joints along its
     *  edges for sheet thickness [t], both in mm, grown by the kerf. */
    fun diceFace(value: Int, s: Double, t: Double): Polyline {
        // Each edge has five finger cells between two corner bands, each band t deep.
        val n = 5                                      // fingers per edge
        // For example, s = 30 and t = 3 give 4.8 mm fingers; with t = 2 they are 5.2 mm.
        val w = (s - 2 * t) / n                        // finger width
        // Opposite faces (1 and 6, 2 and 5, 3 and 4) share an axis, so they get the same joint
        // pattern.
        val axis = intArrayOf(2, 0, 1, 1, 0, 2)[value - 1]   // 0 = x, 1 = y, 2 = z
        val others = when (axis) { 0 -> Pair(1, 2); 1 -> Pair(0, 2); else -> Pair(0, 1) }
        val ua = others.first; val va = others.second
        val d = n + 1
        // A grid of square cells, its border bands split into fingers, traced as boundary
        // half-edges. Ownership of a band: even positions belong to the higher axis, odd
        // to the lower, so the shared corners resolve the same way from both sides.
        fun owns(p: Int, x: Int, k: Int): Boolean =
            (if (k % 2 == 0) maxOf(p, x) else minOf(p, x)) == p
        // A corner cell is filled only on z faces. An edge cell is decided against ua on the i
        // edges and against va on the j edges. For face 1 (axis 2 against 0 and 1), even fingers
        // 0, 2 and 4 are filled and the corners too. For face 2 (axis 0), only fingers 1 and 3 are
        // filled and the corners are empty, so the two interlock.
        fun filled(i: Int, j: Int): Boolean {
            val ic = i == 0 || i == d
            val jc = j == 0 || j == d
            return when {
                ic && jc -> axis == 2
                ic -> owns(axis, ua, j - 1)
                jc -> owns(axis, va, i - 1)
                else -> true
            }
        }
        // Grid line i as a distance along the face: the sheet bands, then the fingers.
        fun at(i: Int): Double = if (i == 0) 0.0 else if (i == d + 1) s else t + w * (i - 1)
        val next = HashMap<Pair<Int, Int>, Pair<Int, Int>>()
        // Each filled cell adds one directed edge per side that faces an empty cell or the grid
        // border: bottom left to right, right going up, top right to left, left going down. next
        // then maps each boundary vertex to the following one, counter-clockwise in (i, j).
        for (i in 0..d) for (j in 0..d) {
            if (!filled(i, j)) continue
            if (j == 0 || !filled(i, j - 1)) next[i to j] = (i + 1) to j
            if (i == d || !filled(i + 1, j)) next[(i + 1) to j] = (i + 1) to (j + 1)
            if (j == d || !filled(i, j + 1)) next[(i + 1) to (j + 1)] = i to (j + 1)
            if (i == 0 || !filled(i - 1, j)) next[i to (j + 1)] = i to j
        }
        // Corner lattice points = direction changes along the boundary.
        val start = next.keys.minWith(compareBy({ it.second }, { it.first }))
        // The walk starts at the lowest, then leftmost, boundary vertex and follows next until it
        // is back there.
        val corners = ArrayList<Pair<Int, Int>>()
        var v = start
        do {
            val b = next.getValue(v)
            val c = next.getValue(b)
            // A zero cross product means the two edges through b are collinear, so b is only a
            // cell joint. A non-zero value marks a turn, and only turns become outline points.
            val cross = (b.first - v.first) * (c.second - b.second) -
                (b.second - v.second) * (c.first - b.first)
            if (cross != 0) corners.add(b)
            v = b
        } while (v != start)
        // Each corner moves outward by the kerf allowance along both of its edges' normals.
        val (kx, ky) = diceKerf(t)
        // d1 is the unit direction into the corner and d2 the one out of it; (dy, -dx) is each
        // edge's outward normal on a counter-clockwise loop. For example, a corner entered along
        // (1, 0) and left along (0, 1) moves +0.05 in x and -0.05 in y, outward on both sides.
        val pts = corners.indices.map { idx ->
            val prevPt = corners[(idx + corners.size - 1) % corners.size]
            val pt = corners[idx]
            val nextPt = corners[(idx + 1) % corners.size]
            val d1x = (pt.first - prevPt.first).sign.toDouble()
            val d1y = (pt.second - prevPt.second).sign.toDouble()
            val d2x = (nextPt.first - pt.first).sign.toDouble()
            val d2y = (nextPt.second - pt.second).sign.toDouble()
            Point2(
                at(pt.first) + (d1y + d2y) * kx,
                at(pt.second) - (d1x + d2x) * ky,
            )
        }
        return Polyline(pts, closed = true)
    }

    // For s = 30, each pip is 4.5 mm across and sits 7.2 mm from the centre on each axis. Faces 2
    // and 3 use one diagonal, and face 6 adds the two mid-height spots.
    fun dicePips(value: Int, s: Double): List<Polyline> {
        val pip = s * 0.15
        val c = s / 2
        val o = s * 0.24
        val spots = when (value) {
            1 -> listOf(c to c)
            2 -> listOf(c - o to c + o, c + o to c - o)
            3 -> listOf(c - o to c + o, c to c, c + o to c - o)
            4 -> listOf(c - o to c - o, c + o to c - o, c - o to c + o, c + o to c + o)
            5 -> listOf(c - o to c - o, c + o to c - o, c to c,
                c - o to c + o, c + o to c + o)
            else -> listOf(c - o to c - o, c + o to c - o, c - o to c,
                c + o to c, c - o to c + o, c + o to c + o)
        }
        // Subtracting pip / 2 puts each pip on its spot, treating the ellipse's box as starting at
        // the origin, the same way the heart's hole is placed.
        return spots.flatMap { (cx, cy) ->
            Shapes.ellipse(pip, pip).map { p -> p.mapped { Point2(it.x + cx - pip / 2, it.y + cy - pip / 2) } }
        }
    }

    // The six faces go in 3 columns and 2 rows on a 34 mm step, which leaves 4 mm between the 30
    // mm faces before the kerf is added.
    fun diceDocument(sheet: Double, dots: Layer, cut: Layer): Document {
        val s = DICE_SIZE_MM
        val t = sheet
        val cols = 3
        val step = s + 4
        val outlines = ArrayList<Polyline>()
        val pips = ArrayList<Polyline>()
        for (face in 1..6) {
            val col = (face - 1) % cols
            val row = (face - 1) / cols
            val dx = col * step
            val dy = row * step
            val outline = diceFace(face, s, t)
            outlines.add(outline.mapped { Point2(it.x + dx, it.y + dy) })
            pips.addAll(dicePips(face, s).map { p -> p.mapped { Point2(it.x + dx, it.y + dy) } })
        }
        // The outlines extend slightly past 0 because of the kerf. Positions are taken relative to
        // ob's minimum, so the pieces item sits at 0,0 and the dots keep their place on the faces.
        val ob = Shapes.bounds(outlines)
        val pb = Shapes.bounds(pips)
        return Document(
            layers = listOf(dots, cut),
            items = listOf(
                JobItem(name = "Dice dots", layerID = dots.id, content = ItemContent.Shape(pips),
                    x = pb.minX - ob.minX, y = pb.minY - ob.minY, width = pb.width, height = pb.height),
                JobItem(name = "Dice pieces", layerID = cut.id, content = ItemContent.Shape(outlines),
                    x = 0.0, y = 0.0, width = ob.width, height = ob.height),
            ),
        )
    }

    // --------------------------------------------------------------- kits

    const val KIT_SHEET_MM = 3.0
    const val PLYWOOD_FIT_MM = 0.8

    // The depth of the notch cut into each tile edge, and part of the clip's reach.
    const val KIT_TILE_NOTCH_MM = 4.0
    // The depth of each clip notch, measured back from the arm's end.
    const val KIT_CLIP_NOTCH_MM = 5.0
    const val KIT_CLIP_LIP_MM = 3.0
    // Also becomes the perpendicular spacing between neighbouring tiles through the pitch in
    // kitDocument.
    const val KIT_GAP_MM = 2.5          // gap between pieces on the sheet

    // Moving every edge of an equilateral triangle inward by d shortens its side by 2√3·d. For
    // example, the pyramid gets 70 - 3.464 × 2.621 ≈ 60.92 mm and the ball 48 - 3.464 × 1.073 ≈
    // 44.28 mm.
    fun kitTileSide(edge: Double, c: Double, s: Double): Double =
        edge - 2 * kotlin.math.sqrt(3.0) * kitSetback(c, s)

    /**
     * How far each tile edge is set back from the polyhedron's edge, for the cosine [c]
     * and sine [s] of its dihedral angle.
     */
    fun kitSetback(c: Double, s: Double): Double = 1.5 * (1 + c) / s + 0.5

    /** Width of the notches in tiles and clips. */
    val kitSlotMM: Double
        get() = 2.2

    /** A triangular tile on [corners], its corners cut off and a notch in the middle of each edge. */
    fun kitTile(corners: List<Point2>): Polyline {
        // The side comes from the first two corners only, so all three corners must form an
        // equilateral triangle.
        val side = kotlin.math.sqrt((corners[1].x - corners[0].x).let { it * it } +
            (corners[1].y - corners[0].y).let { it * it })
        // For example, a 60.92 mm side has 9.14 mm cut off at each end of every edge.
        val inset = side * 0.15                // corners are cut off this far along each edge
        val half = kitSlotMM / 2
        val depth = KIT_TILE_NOTCH_MM
        val pts = ArrayList<Point2>()
        for (i in 0 until 3) {
            val p = corners[i]; val q = corners[(i + 1) % 3]
            val ux = (q.x - p.x) / side; val uy = (q.y - p.y) / side
            // For both corner orders used in kitDocument, this left-hand normal points toward the
            // opposite vertex. For example, edge (0,0)→(side,0) gives (0, 1), toward the apex.
            val ox = -uy; val oy = ux            // inward normal
            fun pt(a: Double, b: Double) = Point2(p.x + ux * a + ox * b, p.y + uy * a + oy * b)
            // Six points per edge, 18 in all: the cut corner, the notch's two sides and its floor,
            // then the next cut corner.
            pts.add(pt(inset, 0.0))
            pts.add(pt(side / 2 - half, 0.0))    // notch in the middle of the edge
            pts.add(pt(side / 2 - half, depth))
            pts.add(pt(side / 2 + half, depth))
            pts.add(pt(side / 2 + half, 0.0))
            pts.add(pt(side - inset, 0.0))
        }
        return Polyline(pts, closed = true)
    }

    /** A clip joining two tiles at the dihedral angle with cosine [c] and sine [s]: two
     *  arms meeting at the seam, each with a notch that slides onto a tile's edge notch. */
    fun kitClip(c: Double, s: Double): Polyline {
        // Half-angle identities give v = cos(θ/2) and rl = sin(θ/2) for the dihedral angle θ, so
        // the arms open at θ about the seam.
        val v = kotlin.math.sqrt((1 + c) / 2); val rl = kotlin.math.sqrt((1 - c) / 2)
        val t = KIT_SHEET_MM
        val h = t * 1.5
        val winS = kitSlotMM
        // reach runs from the seam past the setback and the tile notch to the clip notch's end.
        // For the pyramid, 2.621 + 4 + 5 = 11.62, with the notch floor at webD = 6.62.
        val reach = kitSetback(c, s) + KIT_TILE_NOTCH_MM + KIT_CLIP_NOTCH_MM
        val webD = reach - KIT_CLIP_NOTCH_MM
        // a and b mirror each other in x, so the two arms are symmetric about the seam's vertical
        // axis.
        fun a(along: Double, across: Double) = Point2(-rl * along + v * across, -v * along - rl * across)
        fun b(along: Double, across: Double) = Point2(rl * along - v * across, -v * along - rl * across)
        // The outline runs from the top seam point, down arm a with its notch, through the bottom
        // seam point, and back up arm b.
        val pts = listOf(
            Point2(0.0, h / rl),
            a(reach, -h),
            a(reach, -winS / 2),
            a(webD, -winS / 2),
            a(webD, winS / 2),
            a(reach, winS / 2),
            a(reach, h),
            Point2(0.0, -h / rl),
            b(reach, h),
            b(reach, winS / 2),
            b(webD, winS / 2),
            b(webD, -winS / 2),
            b(reach, -winS / 2),
            b(reach, -h),
        )
        return Polyline(pts, closed = true)
    }

    fun kitDocument(
        edge: Double, c: Double, s: Double,
        tiles: Int, tilesPerRow: Int, clips: Int, clipsPerRow: Int, cut: Layer,
    ): Document {
        // The tile side is shortened from the polyhedron edge by the setback, and the tiles are
        // laid as equilateral triangles.
        val side = kitTileSide(edge, c, s)
        val h = side * kotlin.math.sqrt(3.0) / 2
        val gap = KIT_GAP_MM
        // Tiles alternate pointing up and down, so neighbours nest along their slanted edges.
        val pitch = side / 2 + 2 * gap / kotlin.math.sqrt(3.0)
        val tilePaths = (0 until tiles).map { i ->
            val col = i % tilesPerRow; val row = i / tilesPerRow
            val ox = col * pitch; val oy = row * (h + gap)
            // Even columns point up and odd columns point down, each listed in an order that keeps
            // kitTile's normal pointing inward.
            if (col % 2 == 0)
                kitTile(listOf(Point2(ox, oy), Point2(ox + side, oy), Point2(ox + side / 2, oy + h)))
            else
                kitTile(listOf(Point2(ox + side / 2, oy), Point2(ox + side, oy + h), Point2(ox, oy + h)))
        }
        val clipShape = kitClip(c, s)
        val cb = Shapes.bounds(listOf(clipShape))
        // Rows are rounded up. For example, the ball's 10 tiles at 5 per row take 2 rows of h +
        // gap.
        val tilesHeight = ((tiles + tilesPerRow - 1) / tilesPerRow) * (h + gap)
        val clipPaths = (0 until clips).map { i ->
            val col = i % clipsPerRow; val row = i / clipsPerRow
            // Subtracting cb.minX and cb.minY lines each clip's bounds up with its cell's corner,
            // whatever the clip's own origin.
            val ox = col * (cb.width + gap) - cb.minX
            val oy = tilesHeight + row * (cb.height + gap) - cb.minY
            clipShape.mapped { Point2(it.x + ox, it.y + oy) }
        }
        val tb = Shapes.bounds(tilePaths); val kb = Shapes.bounds(clipPaths)
        // The union's minimum is the sheet's origin, so both items are placed relative to it and
        // the sheet starts at 0,0.
        val all = tb.union(kb)
        return Document(
            layers = listOf(cut),
            items = listOf(
                JobItem(name = "Triangles", layerID = cut.id, content = ItemContent.Shape(tilePaths),
                    x = tb.minX - all.minX, y = tb.minY - all.minY, width = tb.width, height = tb.height),
                JobItem(name = "Clips", layerID = cut.id, content = ItemContent.Shape(clipPaths),
                    x = kb.minX - all.minX, y = kb.minY - all.minY, width = kb.width, height = kb.height),
            ),
        )
    }
}

/** A closed outline drawn from [start] with straight lines and cubic curves. */
private class Path2D(start: Point2) {
    /**
     * Builds through an identity transform, so points keep the coordinates given. polyline closes
     * the builder once, on first access, and single() requires end() to return exactly one
     * polyline.
     */
    private val builder = PathBuilder(Affine.identity).apply { moveTo(start.x, start.y) }

    /**
     * Adds a straight segment from the current end point to p.
     */
    fun line(p: Point2) = builder.lineTo(p.x, p.y)

    /**
     * Adds a cubic segment through control points c1 and c2, ending at p.
     */
    fun curve(c1: Point2, c2: Point2, p: Point2) = builder.cubicTo(c1.x, c1.y, c2.x, c2.y, p.x, p.y)

    /** The finished outline, closed back to the start. */
    val polyline: Polyline by lazy { builder.close(); builder.end().single() }
}
