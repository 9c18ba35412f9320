/*
 * Turns text into vector outlines with AWT fonts. A font name resolves through FontCatalog or an
 * installed family, each text line becomes a glyph-vector outline, and lines are stacked by a
 * fixed line height and shifted by the alignment. Without bars, glyph polylines are returned as
 * they are. With underline or strikethrough, glyphs and bar rectangles are unioned into one Area,
 * and each loop's winding is then set by nesting depth so non-zero fill leaves counters hollow.
 */
package com.velnezo.desktop.platform

import com.velnezo.core.LineAlignment
import com.velnezo.core.Point2
import com.velnezo.core.Polyline
import com.velnezo.core.Shapes
import com.velnezo.core.TextShaper
import com.velnezo.core.TextStyle
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.font.FontRenderContext
import java.awt.geom.Area
import java.awt.geom.Rectangle2D

/** JVM text shaping with AWT (filled glyph letterforms), backed by FontCatalog. */
public object AwtTextShaper : TextShaper {

    /**
     * Lazy, so the system font list is queried once, on first use.
     */
    private val families: Set<String> by lazy {
        GraphicsEnvironment.getLocalGraphicsEnvironment()
            .availableFontFamilyNames.toSet()
    }

    /** Resolve an arbitrary font name to an AWT font, with sensible fallbacks. */
    public fun font(name: String, size: Double): Font {
        // A catalog Font wins outright.
        val face = FontCatalog.face(name)
        if (face != null) return face.deriveFont(size.toFloat())
        // Plain fallback: a family installed on this system, else AWT's SansSerif.
        val bold = name.contains("Bold", ignoreCase = true)
        val italic = name.contains("Italic", ignoreCase = true) ||
            name.contains("Oblique", ignoreCase = true)
        // A name such as "Arial-BoldMT" yields base "Arial", tried before the full name and the
        // fixed fallbacks.
        val base = name.substringBefore('-').trim()
        val candidates = listOf(base, name, "Helvetica Neue", "Helvetica", "Arial", "Liberation Sans", "DejaVu Sans")
        val family = candidates.firstOrNull { it in families } ?: "SansSerif"
        // Bold and italic together give BOLD or ITALIC, so both styles apply.
        val style = (if (bold) Font.BOLD else Font.PLAIN) or (if (italic) Font.ITALIC else Font.PLAIN)
        // The Font constructor takes an integer size, so the font is built at 1 and derived to the
        // fractional size.
        return Font(family, style, 1).deriveFont(size.toFloat())
    }

    public override fun outlines(text: String, fontName: String, size: Double): List<Polyline> =
        Shapes.normalised(plainOnBaseline(text, fontName, size))

    private fun plainOnBaseline(
        text: String,
        fontName: String,
        size: Double,
        align: LineAlignment = LineAlignment.CENTER,
    ): List<Polyline> {
        val font = font(fontName, size)
        // Null means the identity transform; antialiasing and fractional metrics are both on.
        val frc = FontRenderContext(null, true, true)
        val lm = font.getLineMetrics("Hg", frc)
        // Every line gets the same height from the sample metrics: ascent 9, descent 3, leading 0
        // gives 12 × 1.1 = 13.2.
        val lineHeight = (lm.ascent + lm.descent + lm.leading) * 1.1
        // Empty text still yields one empty line, and a trailing newline adds an empty line that
        // still takes up a line height.
        val lines = text.split("\n").map { line ->
            val gv = font.createGlyphVector(frc, line)
            gv.outline to gv.logicalBounds.width
        }

        val widest = lines.maxOfOrNull { it.second } ?: 0.0
        val all = mutableListOf<Polyline>()
        lines.forEachIndexed { i, (outline, w) ->
            val dx = align.offset(w, widest)
            // Line i is moved i line heights along y.
            val dy = -(i).toDouble() * lineHeight
            all += outline.toPolylines().map { p ->
                Polyline(p.points.map { Point2(it.x + dx, it.y + dy) }, p.closed)
            }
        }
        return all
    }

    /**
     * Bar-free styles take the cheaper path that keeps glyph outlines separate.
     */
    override fun onBaseline(text: String, fontName: String, size: Double, style: TextStyle): List<Polyline> =
        if (!style.hasBars) plainOnBaseline(text, fontName, size, style.alignment)
        else barsOnBaseline(text, fontName, size, style)

    public override fun outlines(text: String, fontName: String, size: Double, style: TextStyle): List<Polyline> =
        Shapes.normalised(onBaseline(text, fontName, size, style))

    /** Outlined glyphs merged with underline/strikethrough bars (non-zero filled). */
    private fun barsOnBaseline(
        text: String,
        fontName: String,
        size: Double,
        style: TextStyle,
    ): List<Polyline> {
        val font = font(fontName, size)
        val frc = FontRenderContext(null, true, true)
        val lm = font.getLineMetrics("Hg", frc)
        val lineHeight = (lm.ascent + lm.descent + lm.leading) * 1.1
        // Thickness has a floor of 4% of the size: at size 20 a bar is at least 0.8 thick.
        val thick = maxOf(lm.underlineThickness.toDouble(), size * 0.04)

        val lines = text.split("\n").map { line ->
            val gv = font.createGlyphVector(frc, line)
            gv.outline to gv.logicalBounds.width
        }
        val widest = lines.maxOfOrNull { it.second } ?: 0.0

        val all = Area()
        lines.forEachIndexed { i, (outline, w) ->
            val one = Area(outline)
            // Each bar spans the line's logical width and is centred on the font's offset from the
            // baseline.
            if (style.underline) one.add(Area(Rectangle2D.Double(0.0, lm.underlineOffset - thick / 2, w, thick)))
            if (style.strikethrough) one.add(Area(Rectangle2D.Double(0.0, lm.strikethroughOffset - thick / 2, w, thick)))
            one.transform(
                java.awt.geom.AffineTransform.getTranslateInstance(
                    style.alignment.offset(w, widest),
                    i * lineHeight,
                ),
            )
            // The union merges bars with the glyphs they cross, so overlaps become one region.
            all.add(one)
        }
        return oriented(all.toPolylines())
    }

    /**
     * Ensure nesting-correct winding for a non-zero-filled region: each loop's signed area must
     * agree with the parity of how many other closed loops contain it (outers CCW, counters CW).
     * Winding is recomputed geometrically, reversing any loop that points "inward" relative to its depth.
     */
    private fun oriented(loops: List<Polyline>): List<Polyline> = loops.map { loop ->
        val sample = loop.points.firstOrNull()
        // Open or empty loops have no inside and pass through unchanged.
        if (!loop.closed || sample == null) return@map loop
        // Depth is tested with the loop's first point only. In an "o", the outer loop has depth 0
        // and turns CCW, while its counter has depth 1 and turns CW.
        val depth = loops.count { other ->
            other !== loop && other.closed && other.inside(sample)
        }
        val wantsCcw = depth % 2 == 0
        // A zero-area loop counts as clockwise.
        val isCcw = loop.area() > 0
        if (isCcw == wantsCcw) loop else Polyline(loop.points.reversed(), closed = true)
    }

    /** Signed area (shoelace formula); positive means counter-clockwise. */
    private fun Polyline.area(): Double {
        var s = 0.0
        for (i in points.indices) {
            // The modulo wraps to the first point, so the closing edge is included.
            val a = points[i]; val b = points[(i + 1) % points.size]
            s += a.x * b.y - b.x * a.y
        }
        return s / 2
    }

    /** Ray-casting point-in-loop test. */
    private fun Polyline.inside(pt: Point2): Boolean {
        var c = false
        for (i in points.indices) {
            val a = points[i]; val b = points[(i + 1) % points.size]
            // The half-open comparison counts a vertex on the ray once, not twice.
            if ((a.y > pt.y) != (b.y > pt.y)) {
                // a.y differs from b.y inside this branch, so the division never divides by zero.
                if (pt.x < (b.x - a.x) * (pt.y - a.y) / (b.y - a.y) + a.x) c = !c
            }
        }
        return c
    }
}
