package com.velnezo.core

/**
 * Scanning primitives for path strings: reads numbers, flags, command letters and
 * identifiers one token at a time. Works on UTF‑8 bytes, so `index` is a byte
 * offset. Malformed input decodes leniently (null results) rather than throwing.
 */
internal class NumberScanner(text: String) {

    private val bytes = text.toByteArray(Charsets.UTF_8)
    var index: Int = 0
        private set

    val atEnd: Boolean get() = index >= bytes.size

    fun skipSeparators() {
        while (true) {
            when (peek ?: return) {
                9, 10, 12, 13, 32, 44 -> index++ // tab, LF, FF, CR, space, comma
                else -> return
            }
        }
    }

    fun consume(c: Char): Boolean {
        val b = peek ?: return false
        if (b == c.code) {
            index++
            return true
        }
        return false
    }

    /** True when the next token (after separators) starts a number. */
    fun nextIsNumber(): Boolean {
        skipSeparators()
        val c = peek ?: return false
        // This checks only the first byte, so readNumber can still return null, as for "-x".
        return isDigit(c) || c == 43 || c == 45 || c == 46 // + - .
    }

    /** Letters only. */
    fun readIdentifier(): String? {
        val start = index
        while (true) {
            val c = peek ?: break
            if ((c in 65..90) || (c in 97..122)) index++ else break
        }
        if (index <= start) return null
        return String(bytes, start, index - start, Charsets.UTF_8)
    }

    /** Decimal number: `[sign] digits [. digits] [exponent]`, after skipping leading separators. */
    fun readNumber(): Double? {
        skipSeparators()
        val start = index
        peek?.let { if (it == 43 || it == 45) index++ } // + -
        var digits = 0
        while (peek?.let(::isDigit) == true) {
            index++; digits++
        }
        if (peek == 46) { // .
            index++
            while (peek?.let(::isDigit) == true) {
                index++; digits++
            }
        }
        if (digits == 0) {
            // Rewinding undoes a consumed sign or '.', so "-" or "-." returns null with index at
            // the sign. Skipped separators stay consumed.
            index = start
            return null
        }
        // exponent — commit only if valid so we never swallow a stray 'e'
        val e = peek
        if (e == 101 || e == 69) { // e E
            var j = index + 1
            // "2e" and "2e-x" read as 2 and leave index on the 'e'.
            if (j < bytes.size && (bytes[j] == '+'.code.toByte() || bytes[j] == '-'.code.toByte())) j++
            if (j < bytes.size && isDigit(bytes[j].toInt())) {
                index = j
                while (peek?.let(::isDigit) == true) index++
            }
        }
        // An out-of-range exponent such as "1e999" yields Infinity rather than null.
        return String(bytes, start, index - start, Charsets.UTF_8).toDoubleOrNull()
    }

    /** A lone `0`/`1` arc flag. Consumes a single byte, so `01` reads as flag 0 then the number 1. */
    fun readFlag(): Boolean? {
        skipSeparators()
        val c = peek ?: return null
        if (c != 48 && c != 49) return null
        index++
        return c == 49
    }

    /** Valid SVG path command at the position; null (no consume) otherwise. */
    fun readCommand(): Int? {
        skipSeparators()
        val c = peek ?: return null
        return if (COMMANDS.indexOf(c.toChar()) >= 0) {
            index++; c
        } else null
    }

    /**
     * Masking with 0xff keeps bytes of non-ASCII characters in 128..255, so they never match the
     * ASCII codes compared elsewhere.
     */
    val peek: Int? get() = if (index < bytes.size) bytes[index].toInt() and 0xff else null

    companion object {
        private const val COMMANDS = "MmLlHhVvCcSsQqTtAaZz"

        fun isDigit(c: Int): Boolean = c in 48..57

        fun numbers(text: String): List<Double> {
            val s = NumberScanner(text)
            val out = ArrayList<Double>()
            // Stops at the first non-number, so "1 2 x 3" gives [1.0, 2.0] and "" gives an empty
            // list.
            while (true) out.add(s.readNumber() ?: break)
            return out
        }
    }
}
