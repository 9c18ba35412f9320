/*
 * Parses path data text and replays it as calls on a PathBuilder, one command at a time. A
 * NumberScanner walks the string; each pass reads an optional command letter, resolves relative
 * coordinates against the builder's current point and forwards absolute values. The last command
 * is kept so that bare numbers repeat it, and the previous cubic or quadratic control point is
 * carried forward for the smooth variants. Parsing stops silently at the first missing value, and
 * the commands already sent stay in the builder.
 */
package com.velnezo.core

/**
 * SVG path "d" data parser → concrete commands.
 */
object PathData {

    fun build(d: String, builder: PathBuilder) {
        val s = NumberScanner(d)
        var cmd: Int? = null
        var lastCubicCtrl: Pair<Double, Double>? = null
        var lastQuadCtrl: Pair<Double, Double>? = null

        fun num(): Double? = s.readNumber()

        while (true) {
            s.skipSeparators()
            if (s.atEnd) break
            // A bare number after a command repeats that command; anything else, or numbers before
            // any command, ends parsing.
            val explicit = s.readCommand()
            if (explicit != null) cmd = explicit
            else if (cmd == null || !s.nextIsNumber()) break
            val c = cmd ?: break
            // Lowercase letters are relative, and ox and oy are taken once, before the command
            // moves the current point.
            val rel = c >= 'a'.code
            val ox = if (rel) builder.curX else 0.0
            val oy = if (rel) builder.curY else 0.0
            var cubicCtrl: Pair<Double, Double>? = null
            var quadCtrl: Pair<Double, Double>? = null

            // Setting bit 0x20 folds uppercase ASCII letters to lowercase, so both forms share one
            // branch.
            when ((c or 0x20).toChar()) {
                'm' -> {
                    // A missing number returns at once, so a truncated command draws nothing.
                    val x = num() ?: return; val y = num() ?: return
                    builder.moveTo(ox + x, oy + y)
                    // Further coordinate pairs after a moveto are implicit linetos.
                    cmd = if (rel) 'l'.code else 'L'.code
                }
                'l' -> { val x = num() ?: return; val y = num() ?: return; builder.lineTo(ox + x, oy + y) }
                'h' -> { val x = num() ?: return; builder.lineTo(ox + x, builder.curY) }
                'v' -> { val y = num() ?: return; builder.lineTo(builder.curX, oy + y) }
                'c' -> {
                    val x1 = num() ?: return; val y1 = num() ?: return
                    val x2 = num() ?: return; val y2 = num() ?: return
                    val x = num() ?: return; val y = num() ?: return
                    builder.cubicTo(ox + x1, oy + y1, ox + x2, oy + y2, ox + x, oy + y)
                    cubicCtrl = Pair(ox + x2, oy + y2)
                }
                's' -> {
                    val x2 = num() ?: return; val y2 = num() ?: return
                    val x = num() ?: return; val y = num() ?: return
                    val px = builder.curX; val py = builder.curY
                    // The first control point mirrors the previous cubic's second control through
                    // the current point: a previous control of (4,2) with current point (6,0)
                    // gives (8,-2); with no cubic just before, it is the current point.
                    val (cx1, cy1) = lastCubicCtrl?.let { (2 * px - it.first) to (2 * py - it.second) }
                        ?: (px to py)
                    builder.cubicTo(cx1, cy1, ox + x2, oy + y2, ox + x, oy + y)
                    cubicCtrl = Pair(ox + x2, oy + y2)
                }
                'q' -> {
                    val qx = num() ?: return; val qy = num() ?: return
                    val x = num() ?: return; val y = num() ?: return
                    builder.quadTo(ox + qx, oy + qy, ox + x, oy + y)
                    quadCtrl = Pair(ox + qx, oy + qy)
                }
                't' -> {
                    val x = num() ?: return; val y = num() ?: return
                    val px = builder.curX; val py = builder.curY
                    // Quadratics use the same reflection, and the reflected point is stored so a
                    // chain of smooth quadratics keeps mirroring.
                    val q = lastQuadCtrl?.let { (2 * px - it.first) to (2 * py - it.second) } ?: (px to py)
                    builder.quadTo(q.first, q.second, ox + x, oy + y)
                    quadCtrl = q
                }
                'a' -> {
                    val rx = num() ?: return; val ry = num() ?: return
                    val rot = num() ?: return
                    val largeArc = s.readFlag() ?: return
                    val sweep = s.readFlag() ?: return
                    val x = num() ?: return; val y = num() ?: return
                    builder.arcTo(rx, ry, rot, largeArc, sweep, ox + x, oy + y)
                }
                'z' -> { builder.close(); cmd = null }
                else -> return
            }
            // Only the command just handled sets these, so any other command in between resets the
            // reflection source to the current point.
            lastCubicCtrl = cubicCtrl
            lastQuadCtrl = quadCtrl
        }
    }
}
