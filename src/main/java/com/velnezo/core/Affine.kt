/*
 * Holds a 2D affine transform as six SVG matrix entries, mapping x to a·x + c·y + e and y to b·x +
 * d·y + f. Transforms are combined with times and applied to points with apply. parse reads
 * transform text through a NumberScanner and multiplies each entry it recognises onto a running
 * result.
 */
package com.velnezo.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.tan

data class Affine(
    val a: Double = 1.0,
    val b: Double = 0.0,
    val c: Double = 0.0,
    val d: Double = 1.0,
    val e: Double = 0.0,
    val f: Double = 0.0,
) {
    /**
     * Returns this·r, so r acts on a point first: translate(10, 0) * scale(2, 2) sends (1, 1) to
     * (2, 2) and then to (12, 2).
     */
    operator fun times(r: Affine): Affine = Affine(
        a = a * r.a + c * r.b,
        b = b * r.a + d * r.b,
        c = a * r.c + c * r.d,
        d = b * r.c + d * r.d,
        e = a * r.e + c * r.f + e,
        f = b * r.e + d * r.f + f,
    )

    fun apply(x: Double, y: Double): Point2 =
        Point2(a * x + c * y + e, b * x + d * y + f)

    /**
     * Compares the lengths of the images of the unit x and y vectors, hypot(a, b) and hypot(c, d),
     * together with 1e-12.
     */
    val maxScale: Double
        get() = greaterOf(greaterOf(hypot(a, b), hypot(c, d)), 1e-12)

    companion object {
        val identity: Affine = Affine()

        fun translate(tx: Double, ty: Double): Affine = Affine(e = tx, f = ty)
        fun scale(sx: Double, sy: Double): Affine = Affine(a = sx, d = sy)
        fun rotate(degrees: Double): Affine {
            val r = degrees * PI / 180.0
            // With degrees = 90 this is about (0, 1, -1, 0), which sends (1, 0) to (0, 1).
            return Affine(cos(r), sin(r), -sin(r), cos(r))
        }

        // Parses an SVG transform list; stops at the first malformed entry and returns what was composed so far.
        fun parse(text: String): Affine {
            var result = identity
            val scanner = NumberScanner(text)
            while (true) {
                scanner.skipSeparators()
                val name = scanner.readIdentifier() ?: break
                scanner.skipSeparators()
                if (!scanner.consume('(')) break
                val args = ArrayList<Double>()
                while (true) {
                    scanner.skipSeparators()
                    if (scanner.consume(')')) break
                    // A missing number drops the entry being read, so its partial args are never
                    // applied.
                    val n = scanner.readNumber() ?: return result
                    args.add(n)
                }
                // Unknown names or unusable argument counts become identity, so that entry has no
                // effect while parsing goes on.
                val t: Affine = when {
                    name == "matrix" && args.size == 6 ->
                        Affine(args[0], args[1], args[2], args[3], args[4], args[5])
                    name == "translate" && args.isNotEmpty() ->
                        translate(args[0], if (args.size > 1) args[1] else 0.0)
                    name == "scale" && args.isNotEmpty() ->
                        scale(args[0], if (args.size > 1) args[1] else args[0])
                    name == "rotate" && args.isNotEmpty() -> {
                        // Three arguments give an angle and a centre; moving the centre to the
                        // origin, rotating, then moving back keeps the centre fixed.
                        if (args.size >= 3) {
                            (translate(args[1], args[2]) * rotate(args[0]) * translate(-args[1], -args[2]))
                        } else {
                            rotate(args[0])
                        }
                    }
                    name == "skewX" && args.isNotEmpty() ->
                        Affine(c = tan(args[0] * PI / 180.0))
                    name == "skewY" && args.isNotEmpty() ->
                        Affine(b = tan(args[0] * PI / 180.0))
                    else -> identity
                }
                // Multiplying on the right makes later entries act on points first, so
                // "translate(5) scale(2)" maps x = 1 to 7.
                result = result * t
            }
            return result
        }
    }
}
