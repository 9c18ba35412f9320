package com.velnezo.desktop.platform

import java.awt.Font

/**
 * The JVM's installed font families, filtered to renderable text faces and resolved — via AWT —
 * to a concrete PostScript face name.
 */
object FontCatalog {

    /** Every installed family, minus hidden (dot-prefixed) and logical ones, sorted case-insensitively. */
    val families: List<String> by lazy {
        // distinct() runs after filtering, because a family is listed once per face.
        faces.map { it.family }
            .filterNot { it.startsWith(".") || it in LOGICAL }
            .distinct()
            .sortedBy { it.lowercase() }
    }

    /** Logical / UI faces — no fixed PostScript face behind them. */
    private val LOGICAL = setOf("Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif")
    private val ITALIC = Regex("italic|oblique", RegexOption.IGNORE_CASE)

    /**
     * Resolves a PostScript face name for [family]: the upright bold face first, then the plain
     * one, then any upright face, then any face of the family, else the family name itself.
     */
    private val psNameCache = LinkedHashMap<String, String>()

    /**
     * Cached per family, including the fallback to the family name itself when no face matches, so
     * a missing family is never looked up again.
     */
    fun psName(family: String): String = psNameCache.getOrPut(family) {
        // Upright faces only.
        val all = faces
            .filter { it.family == family && ITALIC.containsMatchIn(it.fontName).not() }

        fun byName(target: String) = all.firstOrNull { it.fontName.equals(target, ignoreCase = true) }

        (byName("$family Bold")
            ?: all.firstOrNull { it.fontName.endsWith(" Bold", true) }
            ?: all.firstOrNull { it.fontName.equals(family, true) || it.fontName.equals("$family Regular", true) }
            ?: all.firstOrNull()
            ?: faces.firstOrNull { it.family == family })?.psName
            ?: family
    }

    /**
     * Black and Heavy count as bold here, and Semibold matches through "bold"; NOT_PLAIN_BOLD then
     * keeps those cuts out when picking the plain bold.
     */
    private val BOLD = Regex("bold|black|heavy", RegexOption.IGNORE_CASE)
    private val NOT_PLAIN_BOLD = Regex("semi|demi|extra|ultra|black|heavy", RegexOption.IGNORE_CASE)

    /**
     * Weight and slope are judged from the face name alone.
     */
    private fun isBoldFace(f: Font) = BOLD.containsMatchIn(f.fontName)
    private fun isItalicFace(f: Font) = ITALIC.containsMatchIn(f.fontName)

    /** The weight/slope of the face [name] names, else a guess from the name itself. */
    fun isBold(name: String): Boolean = face(name)?.let { isBoldFace(it) } ?: name.contains("Bold", ignoreCase = true)

    fun isItalic(name: String): Boolean =
        face(name)?.let { isItalicFace(it) } ?: (name.contains("Italic", ignoreCase = true) || name.contains("Oblique", ignoreCase = true))

    /**
     * The face in [name]'s family with these bold/italic surfaces, preferring a plain cut — e.g.
     * (DejaVu Sans, bold, italic) → "DejaVuSans-BoldOblique". Null when the family has no such
     * face or it is [name] itself.
     */
    fun styled(name: String, bold: Boolean, italic: Boolean): String? {
        val family = family(name)
        val candidates = faces.filter { it.family == family && isBoldFace(it) == bold && isItalicFace(it) == italic }
        val pick = if (bold) {
            candidates.firstOrNull { !NOT_PLAIN_BOLD.containsMatchIn(it.fontName) }
        } else {
            candidates.firstOrNull {
                !Regex("light|thin|medium|semi|demi|condensed|narrow", RegexOption.IGNORE_CASE).containsMatchIn(it.fontName)
            }
        } ?: candidates.minByOrNull { it.fontName.length } // shortest name: Regular before Condensed/Light/Semibold
        // Null rather than [name] itself, so a caller can tell that nothing would change.
        return pick?.psName?.takeIf { it != name }
    }

    /** [like]'s bold/italic surfaces on [family]'s face, when the family ships that cut. */
    fun psName(family: String, like: String): String =
        styled(
            psName(family),
            isBold(like),
            isItalic(like),
        )?.takeIf { face(it)?.family == family } ?: psName(family)

    /** Every installed face (cached — enumeration is slow). */
    private val faces: List<java.awt.Font> by lazy {
        java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().allFonts.toList()
    }

    /** PostScript name → face. */
    private val byPsName: Map<String, java.awt.Font> by lazy { faces.associateBy { it.psName } }

    /**
     * Exact, case-sensitive PostScript name; an unknown name gives null, and isBold/isItalic then
     * guess from the name.
     */
    fun face(psName: String): java.awt.Font? = byPsName[psName]

    /** [of]'s family as AWT reports it. */
    fun family(of: String): String = face(of)?.family ?: AwtTextShaper.font(of, 12.0).family
}
