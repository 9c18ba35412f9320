/*
 * Turns SVG/CSS color text into 8-bit RGB triples, then derives a hex string, a near-white test, a
 * weighted lightness and the nearest basic color name from them. rgb is the only parser: it
 * returns null for empty, none or transparent input, and black for anything else it cannot read.
 * lightness and name both call rgb on their input, and name measures distances against the named
 * table.
 */
package com.velnezo.core

object SVGColor {

    val named: Map<String, Triple<Int, Int, Int>> = mapOf(
        "black" to Triple(0, 0, 0),
        "white" to Triple(255, 255, 255),
        "red" to Triple(255, 0, 0),
        "lime" to Triple(0, 255, 0),
        "green" to Triple(0, 128, 0),
        "blue" to Triple(0, 0, 255),
        "yellow" to Triple(255, 255, 0),
        "orange" to Triple(255, 165, 0),
        "purple" to Triple(128, 0, 128),
        "gray" to Triple(128, 128, 128),
        "grey" to Triple(128, 128, 128),
        "silver" to Triple(192, 192, 192),
        "maroon" to Triple(128, 0, 0),
        "navy" to Triple(0, 0, 128),
        "aqua" to Triple(0, 255, 255),
        "cyan" to Triple(0, 255, 255),
        "fuchsia" to Triple(255, 0, 255),
        "magenta" to Triple(255, 0, 255),
        "brown" to Triple(165, 42, 42),
        "pink" to Triple(255, 192, 203),
        "teal" to Triple(0, 128, 128),
        "olive" to Triple(128, 128, 0),
        "darkgray" to Triple(169, 169, 169),
        "darkgrey" to Triple(169, 169, 169),
        "lightgray" to Triple(211, 211, 211),
        "lightgrey" to Triple(211, 211, 211),
    )

    /// Parses an SVG color into an 8-bit RGB triple; null for `none`/`transparent`.
    fun rgb(css: String?): Triple<Int, Int, Int>? {
        val s = css?.trim() ?: return null
        val c = s.lowercase()
        if (c.isEmpty() || c == "none" || c == "transparent") return null
        // References, currentColor and inherit are not resolved here; they all resolve to black.
        if (c.startsWith("url(") || c == "currentcolor" || c == "inherit")
            return Triple(0, 0, 0)
        named[c]?.let { return it }

        if (c.startsWith("#")) {
            var h = c.drop(1)
            if (h.length == 3 || h.length == 4) {
                // Short forms double each digit, so "#abc" becomes "aabbcc"; the fourth (alpha)
                // digit is dropped.
                h = h.take(3).map { "$it$it" }.joinToString("")
            }
            if (h.length < 6) return Triple(0, 0, 0)
            // Only the first six digits count, so an 8-digit alpha is ignored; non-hex text falls
            // back to black.
            val v = h.take(6).toIntOrNull(16) ?: return Triple(0, 0, 0)
            // For "#ff8000", v is 0xFF8000, giving the triple (255, 128, 0).
            return Triple((v shr 16) and 0xFF, (v shr 8) and 0xFF, v and 0xFF)
        }
        if (c.startsWith("rgb")) {
            // Every number in the text is extracted; a fourth alpha value is read but unused.
            val nums = Regex("-?[0-9]*\\.?[0-9]+").findAll(c)
                .map { it.value.toDouble() }
                .toList()
            if (nums.size < 3) return Triple(0, 0, 0)
            // A single % anywhere makes all three channels percentages: 50% becomes round(127.5) =
            // 128.
            val pct = c.contains('%')
            fun ch(v: Double): Int = Math.round((if (pct) v * 2.55 else v).coerceIn(0.0, 255.0)).toInt()
            return Triple(ch(nums[0]), ch(nums[1]), ch(nums[2]))
        }
        return Triple(0, 0, 0)
    }

    /// Formats an RGB triple as a hex string.
    fun hex(c: Triple<Int, Int, Int>): String =
        String.format("#%02x%02x%02x", c.first, c.second, c.third)

    /// True when the color is near-white.
    fun isWhite(c: Triple<Int, Int, Int>): Boolean =
        c.first >= 245 && c.second >= 245 && c.third >= 245

    /// Perceptual (0…1) lightness of a hex color; unparseable input is treated
    /// as light.
    fun lightness(hex: String): Double {
        val c = rgb(hex) ?: return 1.0
        // The weights add up to 1, so white gives 1.0 and black gives 0.0.
        return (0.299 * c.first + 0.587 * c.second + 0.114 * c.third) / 255
    }

    /// Maps an arbitrary color to the nearest plain color name.
    fun name(hex: String): String {
        val c = rgb(hex) ?: return "black"
        val plain = listOf(
            "black", "grey", "red", "green", "blue", "yellow",
            "orange", "purple", "brown", "pink", "cyan", "white",
        )
        // Picks the smallest squared RGB distance; on a tie, the earlier name in the list wins.
        return plain.minBy { n ->
            val p = named[if (n == "grey") "gray" else n]!!
            val dr = p.first - c.first
            val dg = p.second - c.second
            val db = p.third - c.third
            dr * dr + dg * dg + db * db
        }
    }
}
