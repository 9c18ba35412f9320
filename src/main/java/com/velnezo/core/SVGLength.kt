package com.velnezo.core

/// CSS/SVG length parsing.
///
/// SVG lengths carry a unit (`38.1mm`, `1.5in`, `1em`, `12`) or none at all.
object SVGLength {

    /// One CSS px (1/96 inch) in millimetres — SVG's user unit.
    const val mmPerPx: Double = 0.26458333333333334

    /// Millimetres per unit; null for `%` and unknown units.
    fun mmPerUnit(unit: String): Double? = when (unit.lowercase()) {
        "", "px" -> mmPerPx
        "mm" -> 1.0
        "cm" -> 10.0
        "in" -> 25.4
        "pt" -> 0.35277777777777775
        "pc" -> 4.233333333333333
        "q" -> 0.25
        "em" -> 4.233333333333333
        "ex" -> 2.1166666666666667
        else -> null
    }

    /// Splits a length into its numeric value and its (trimmed) unit.
    fun split(text: String): Pair<Double, String>? {
        val t = text.trimSpaces(newlines = true)
        val s = NumberScanner(t)
        val value = s.readNumber() ?: return null
        // The scanner's index is an offset into the UTF-8 bytes.
        val bytes = t.toByteArray(Charsets.UTF_8)
        // The unit is trimmed, so "12 mm" gives unit "mm".
        val unit = String(bytes, s.index, bytes.size - s.index, Charsets.UTF_8).trimSpaces()
        return value to unit
    }

    /// The value in millimetres, treating unitless values as px; null for
    /// `%` and unknown units.
    fun mm(text: String?): Double? {
        text ?: return null
        // Text with no leading number gives null.
        val (value, unit) = split(text) ?: return null
        // Percent and unknown units give null.
        val k = mmPerUnit(unit) ?: return null
        return value * k
    }

    /// The value in user units: percentages resolve against `reference` (the
    /// viewport span), known units convert to 1/96in px, unknown units
    /// pass through as px.
    fun user(text: String?, reference: Double, fallback: Double = 0.0): Double {
        text ?: return fallback
        // Null text, or text with no leading number, gives the fallback.
        val (value, unit) = split(text) ?: return fallback
        // "50%" against a reference of 200 gives 100.
        if (unit == "%") return value / 100 * reference
        // "1in" gives 25.4 / 0.2646 = 96; a unitless value comes back unchanged.
        mmPerUnit(unit)?.let { return value * it / mmPerPx }
        return value
    }
}
