/*
 * Flattens an SVG node tree into millimetre polylines and records the fill and stroke that apply
 * to each drawn shape. Construction indexes element ids and gathers simple class rules from style
 * elements. run then builds the root millimetre transform and recurses through walk, which
 * composes transforms, carries visibility and paint down the tree, expands use references and
 * turns each basic shape into PathBuilder calls. Results pile up in output and painted, and text
 * elements are counted instead of drawn.
 */
package com.velnezo.core

import kotlin.math.sqrt

class SVGWalker(private val root: SVGNode) {
    /**
     * Every polyline from every drawn shape, in walk order; run only appends, so a second call on
     * the same walker duplicates everything.
     */
    val output = ArrayList<Polyline>()
    /**
     * The same polylines grouped per shape element, each group paired with that element's resolved
     * fill and stroke.
     */
    val painted = ArrayList<Pair<List<Polyline>, Paint>>()
    /**
     * Counted once per visit, so text inside content expanded by several use elements counts each
     * time.
     */
    var skippedText = 0
        private set

    /**
     * A null field means no element from the root down to the shape set that property; values stay
     * raw strings.
     */
    data class Paint(val fill: String? = null, val stroke: String? = null)

    /**
     * Filled by index in document order, so for a duplicate id the first element wins.
     */
    private val ids = HashMap<String, SVGNode>()
    private val classRules = HashMap<String, MutableMap<String, String>>()
    /**
     * Ids of use targets currently being expanded.
     */
    private val useStack = HashSet<String>()

    private fun paintProperty(node: SVGNode, property: String): String? {
        style(node, property)?.let { return it }
        /**
         * Later class names are consulted first, so with class="a b" a property set for both comes
         * from b; inline style and presentation attributes, read by style, outrank any class rule.
         */
        val classes = (node["class"] ?: "").split(' ').filter { it.isNotEmpty() }.asReversed()
        for (cls in classes) {
            classRules[cls]?.get(property)?.let { return it }
        }
        return null
    }

    /**
     * Initializers run in textual order, so the maps declared above already exist here, and walk
     * relies on both being filled.
     */
    init { index(root); styles(root) }

    private fun add(paths: List<Polyline>, paint: Paint) {
        output.addAll(paths)
        painted.add(paths to paint)
    }

    fun run() {
        val vb = Viewport.viewBox(root["viewBox"])
        var width = SVGLength.mm(root["width"])
        var height = SVGLength.mm(root["height"])
        val userToMM: Affine
        val viewport: Pair<Double, Double>
        // 0.26458333333333334 mm per user unit (96 dpi)
        if (vb != null) {
            // A missing side comes from the other through the viewBox ratio: height 50 with
            // viewBox 0 0 200 100 gives width 50 * 200 / 100 = 100.
            if (width == null) height?.let { width = it * vb[2] / vb[3] }
            if (height == null) width?.let { height = it * vb[3] / vb[2] }
            val w = width ?: (vb[2] * SVGLength.mmPerPx)
            val h = height ?: (vb[3] * SVGLength.mmPerPx)
            width = w; height = h
            userToMM = Viewport.transform(vb, w, h, root["preserveAspectRatio"])
            viewport = vb[2] to vb[3]
        } else {
            userToMM = Affine.scale(SVGLength.mmPerPx, SVGLength.mmPerPx)
            // Without a viewBox the viewport for percentages is the millimetre size, or the
            // fallback, converted back into user units.
            viewport = ((width ?: 26.458333333333332) / SVGLength.mmPerPx) to ((height ?: 26.458333333333332) / SVGLength.mmPerPx)
        }
        // Flip the y axis so that the origin ends up at the bottom-left
        var ctm = Affine(1.0, 0.0, 0.0, -1.0, 0.0, height ?: 0.0).times(userToMM)
        root["transform"]?.let { ctm = ctm.times(Affine.parse(it)) }
        // A hidden root still walks its children, because a descendant with visibility visible
        // overrides it.
        val hidden = isHidden(root, false)
        if (isDisplayNone(root)) return
        val paint = Paint(paintProperty(root, "fill"), paintProperty(root, "stroke"))
        for (child in root.children) walk(child, ctm, hidden, viewport, paint)
    }

    private fun walk(node: SVGNode, parent: Affine, parentHidden: Boolean, viewport: Pair<Double, Double>, parentPaint: Paint = Paint()) {
        // Counted before any other check, so text is counted even when it is itself hidden or
        // display none.
        if (node.name == "text") { skippedText++; return }
        // Skipped elements include defs and symbol; their ids stay in ids, so use can still reach
        // their content.
        if (node.name in nonRendering) return
        // display none drops the whole subtree, unlike visibility, which descendants may override.
        if (isDisplayNone(node)) return
        val hidden = isHidden(node, parentHidden)
        // The parent's value is used only when this element sets nothing, so a value such as none
        // is inherited as written.
        val paint = Paint(paintProperty(node, "fill") ?: parentPaint.fill,
            paintProperty(node, "stroke") ?: parentPaint.stroke)
        var ctm = parent
        node["transform"]?.let { ctm = ctm.times(Affine.parse(it)) }
        val (vw, vh) = viewport
        // Reference length for circle radii: the viewport diagonal over sqrt 2, e.g. 300 by 400
        // gives 500 / 1.4142 ≈ 353.55.
        val diag = sqrt(vw * vw + vh * vh) / sqrt(2.0)
        when (node.name) {
            "svg" -> {
                val x = walkLen(node, "x", vw); val y = walkLen(node, "y", vh)
                // Size defaults to the current viewport; the negated test also rejects NaN.
                val w = walkLen(node, "width", vw, vw); val h = walkLen(node, "height", vh, vh)
                if (!(w > 0 && h > 0)) return
                ctm = ctm.times(Affine.translate(x, y))
                var vp = w to h
                Viewport.viewBox(node["viewBox"])?.let { b ->
                    ctm = ctm.times(Viewport.transform(b, w, h, node["preserveAspectRatio"]))
                    vp = b[2] to b[3]
                }
                for (c in node.children) walk(c, ctm, hidden, vp, paint)
            }
            "g", "a", "switch" -> for (c in node.children) walk(c, ctm, hidden, viewport, paint)
            "use" -> {
                val href = node.href ?: return
                if (!href.startsWith("#")) return
                val id = href.substring(1)
                val target = ids[id] ?: return
                // Refuses an id already being expanded and stops nesting at 32 levels; the finally
                // removes the id on every exit, including the early returns in the symbol branch.
                if (id in useStack || useStack.size >= 32) return
                useStack.add(id); try {
                    ctm = ctm.times(Affine.translate(walkLen(node, "x", vw), walkLen(node, "y", vh)))
                    // walk skips symbol as non-rendering, so it is expanded here; any other target
                    // goes through walk, which applies its own transform, visibility and paint.
                    if (target.name == "symbol") {
                        if (isDisplayNone(target)) return
                        var symViewport = viewport
                        Viewport.viewBox(target["viewBox"])?.let { b ->
                            val w = walkLen(node, "width", vw, b[2]); val h = walkLen(node, "height", vh, b[3])
                            if (!(w > 0) || !(h > 0)) return
                            ctm = ctm.times(Viewport.transform(b, w, h, target["preserveAspectRatio"]))
                            symViewport = b[2] to b[3]
                        }
                        target["transform"]?.let { ctm = ctm.times(Affine.parse(it)) }
                        // The symbol's own fill and stroke are never read; its children inherit
                        // the use element's paint.
                        val h2 = isHidden(target, hidden)
                        for (c in target.children) walk(c, ctm, h2, symViewport, paint)
                    } else walk(target, ctm, hidden, viewport, paint)
                } finally { useStack.remove(id) }
            }
            "path" -> {
                // Only leaf shapes test hidden, since containers must still descend for visible
                // descendants.
                if (hidden) return
                val d = node["d"] ?: return
                val b = PathBuilder(ctm); PathData.build(d, b); add(b.end(), paint)
            }
            "rect" -> {
                if (hidden) return
                val x = walkLen(node, "x", vw); val y = walkLen(node, "y", vh)
                val w = walkLen(node, "width", vw); val h = walkLen(node, "height", vh)
                if (!(w > 0 && h > 0)) return
                var rx = node["rx"]?.let { walkLen(node, "rx", vw) }
                var ry = node["ry"]?.let { walkLen(node, "ry", vh) }
                // A negative or missing radius copies the other: rx 3 with no ry gives ry 3; with
                // both missing both become 0 below.
                if (rx == null || rx < 0) rx = ry; if (ry == null || ry < 0) ry = rx
                val cornerRx = lesserOf(greaterOf(rx ?: 0.0, 0.0), w / 2)
                val cornerRy = lesserOf(greaterOf(ry ?: 0.0, 0.0), h / 2)
                val b = PathBuilder(ctm)
                // Traces top edge, then right, bottom and left, with a sweep-true arc at each
                // corner, ending at the start point.
                if (cornerRx > 0 && cornerRy > 0) {
                    b.moveTo(x + cornerRx, y); b.lineTo(x + w - cornerRx, y)
                    b.arcTo(cornerRx, cornerRy, 0.0, false, true, x + w, y + cornerRy)
                    b.lineTo(x + w, y + h - cornerRy)
                    b.arcTo(cornerRx, cornerRy, 0.0, false, true, x + w - cornerRx, y + h)
                    b.lineTo(x + cornerRx, y + h)
                    b.arcTo(cornerRx, cornerRy, 0.0, false, true, x, y + h - cornerRy)
                    b.lineTo(x, y + cornerRy)
                    b.arcTo(cornerRx, cornerRy, 0.0, false, true, x + cornerRx, y)
                } else {
                    b.moveTo(x, y); b.lineTo(x + w, y); b.lineTo(x + w, y + h); b.lineTo(x, y + h)
                }
                b.close(); add(b.end(), paint)
            }
            "line" -> {
                if (hidden) return
                val b = PathBuilder(ctm)
                // Missing coordinates default to 0, and the path stays open.
                b.moveTo(walkLen(node, "x1", vw), walkLen(node, "y1", vh))
                b.lineTo(walkLen(node, "x2", vw), walkLen(node, "y2", vh))
                add(b.end(), paint)
            }
            "polyline", "polygon" -> {
                if (hidden) return
                val nums = NumberScanner.numbers(node["points"] ?: return)
                // Needs two full points; the loop reads x and y together, so 5 numbers give 2
                // points and the last is ignored.
                if (nums.size < 4) return
                val b = PathBuilder(ctm)
                b.moveTo(nums[0], nums[1])
                var i = 2; while (i + 1 < nums.size) { b.lineTo(nums[i], nums[i + 1]); i += 2 }
                if (node.name == "polygon") b.close()
                add(b.end(), paint)
            }
            "circle", "ellipse" -> {
                if (hidden) return
                val cx = walkLen(node, "cx", vw); val cy = walkLen(node, "cy", vh)
                val rx: Double; val ry: Double
                // Percentages for r resolve against diag.
                if (node.name == "circle") { rx = walkLen(node, "r", diag); ry = rx }
                else {
                    val a = node["rx"]?.let { walkLen(node, "rx", vw) }
                    val c = node["ry"]?.let { walkLen(node, "ry", vh) }
                    // Each missing radius copies the other; with neither present both are 0 and
                    // nothing is drawn.
                    rx = a ?: c ?: 0.0; ry = c ?: a ?: 0.0
                }
                if (!(rx > 0) || !(ry > 0)) return
                val b = PathBuilder(ctm)
                // Four quarter arcs from the rightmost point through cy + ry, the leftmost point
                // and cy - ry back to the start.
                b.moveTo(cx + rx, cy); b.arcTo(rx, ry, 0.0, false, true, cx, cy + ry)
                b.arcTo(rx, ry, 0.0, false, true, cx - rx, cy); b.arcTo(rx, ry, 0.0, false, true, cx, cy - ry)
                b.arcTo(rx, ry, 0.0, false, true, cx + rx, cy); b.close()
                add(b.end(), paint)
            }
        }
    }

    /**
     * Resolves an attribute against ref for percentages, or yields def when it is absent.
     */
    private fun walkLen(node: SVGNode, key: String, ref: Double, def: Double = 0.0) =
        SVGLength.user(node[key], ref, def)

    private fun index(n: SVGNode) {
        n["id"]?.let { if (it !in ids) ids[it] = n }
        for (c in n.children) index(c)
    }

    private fun styles(n: SVGNode) {
        if (n.name == "style") {
            // Comments are removed first, across lines, so braces inside them cannot split a rule.
            val css = n.text.toString().replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), "")
            for (block in css.split('}')) {
                val parts = block.split('{', limit = 2)
                if (parts.size != 2) continue
                val decls = LinkedHashMap<String, String>()
                for (d in parts[1].split(';')) {
                    val kv = d.split(':', limit = 2)
                    // Only the first colon splits, so values containing colons stay whole;
                    // !important is dropped and gives no extra weight.
                    if (kv.size == 2) decls[kv[0].trim()] =
                        kv[1].replace("!important", "").trim()
                }
                for (sel in parts[0].split(',')) {
                    val t = sel.trim()
                    if (!t.startsWith(".")) continue
                    val rest = t.drop(1)
                    // Only a bare single class selector is kept: ".a, .b c, .x.y" stores rules for
                    // a alone; later blocks overwrite earlier values for the same property.
                    if (!rest.any { " .#:>[".indexOf(it) >= 0 }) classRules.getOrPut(rest) { LinkedHashMap() }.putAll(decls)
                }
            }
        }
        // Style elements anywhere, including inside defs, contribute.
        for (c in n.children) styles(c)
    }

    companion object {
        /**
         * The first inline declaration naming the property wins; otherwise the presentation
         * attribute is used, trimmed.
         */
        fun style(node: SVGNode, property: String): String? {
            node["style"]?.let { style ->
                for (decl in style.splitNonEmpty { it == ';' }) {
                    val parts = decl.splitNonEmpty(1) { it == ':' }
                    if (parts.size == 2 && parts[0].trimSpaces() == property) {
                        return parts[1].replace("!important", "").trimSpaces()
                    }
                }
            }
            return node[property]?.trimSpaces()
        }

        /**
         * Compared exactly after trimming, so "None" does not hide anything.
         */
        fun isDisplayNone(node: SVGNode) = style(node, "display") == "none"

        /**
         * Absent or other values inherit, so a child with visible shows inside a hidden group.
         */
        fun isHidden(node: SVGNode, inherited: Boolean) = when (style(node, "visibility")) {
            "hidden", "collapse" -> true
            "visible" -> false
            else -> inherited
        }

        val nonRendering = setOf(
            "defs", "clipPath", "mask", "symbol", "marker", "pattern",
            "linearGradient", "radialGradient", "filter", "style", "script",
            "metadata", "title", "desc", "foreignObject", "image", "font",
            "font-face", "glyph", "missing-glyph",
        )
    }
}
