package com.velnezo.core

class SVGNode(val name: String, val attributes: Map<String, String>) {
    /**
     * Children and text start empty; get returns null for a missing attribute.
     */
    val children = ArrayList<SVGNode>()
    val text = StringBuilder()
    operator fun get(key: String): String? = attributes[key]

    // Reference targets may be written `href` (SVG 2) or the legacy
    // `xlink:href`.
    val href: String? get() = attributes["href"] ?: attributes["xlink:href"]
}
