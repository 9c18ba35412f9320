package com.velnezo.core

/**
 * When the values are equal, x is returned.
 */
internal fun <T : Comparable<T>> swiftMin(x: T, y: T): T {
    return if (y < x) y else x
}

/**
 * When the values are equal, y is returned.
 */
internal fun <T : Comparable<T>> swiftMax(x: T, y: T): T {
    return if (y >= x) y else x
}

private fun isSwiftSpace(c: Char, newlines: Boolean): Boolean {
    return c == '\t' ||
        c.category == CharCategory.SPACE_SEPARATOR ||
        (newlines && (
            (c in '\n'..'\r') ||
                c == '\u0085' ||
                c == '\u2028' ||
                c == '\u2029'
            ))
}

internal fun trimSwift(s: String, newlines: Boolean = false): String {
    var startIndex = 0
    var endIndex = s.length - 1
    var startFound = false
    // An all-space or empty string ends with startIndex past endIndex and returns "".
    while (startIndex <= endIndex) {
        if (!startFound) {
            if (isSwiftSpace(s[startIndex], newlines)) startIndex += 1
            else startFound = true
        } else if (isSwiftSpace(s[endIndex], newlines)) {
            endIndex -= 1
        } else {
            break
        }
    }
    return s.substring(startIndex, endIndex + 1)
}

internal fun splitSwift(
    s: String,
    maxSplits: Int = Int.MAX_VALUE,
    isSeparator: (Char) -> Boolean
): List<String> {
    val result = mutableListOf<String>()
    if (maxSplits == 0 || s.isEmpty()) {
        if (s.isNotEmpty()) result += s
        return result
    }
    var start = 0
    var end = 0
    while (end < s.length) {
        if (isSeparator(s[end])) {
            // Empty pieces are dropped and do not count toward maxSplits.
            val wasEmpty = start == end
            if (!wasEmpty) result += s.substring(start, end)
            start = end + 1
            end = start
            // The remainder keeps its leading separators: ("a,,b", 1) gives ["a", ",b"].
            if (!wasEmpty && result.size == maxSplits) break
        } else {
            end += 1
        }
    }
    if (start != s.length) result += s.substring(start)
    return result
}
