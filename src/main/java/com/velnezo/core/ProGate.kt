package com.velnezo.core

import java.net.URLEncoder

/**
 * Free-text gate reason → the /buy/<platform> feature key, plus the
 * platform-aware buy URL builder.
 */
object ProGate {
    /**
     * The first match in list order wins. For example, a reason containing both "tracing" and "cut
     * lines" gives "trace".
     */
    private val keys: List<Pair<String, String>> = listOf(
        "burning photos" to "photo",
        "background" to "background",
        "laser-ready" to "laserready",
        "tracing" to "trace",
        "cut lines" to "cutline",
        "copies" to "copies",
        "packing" to "pack",
        "puzzle" to "puzzle",
        "g-code" to "gcode",
        "presets" to "presets",
        "saving" to "save",
        "save" to "save",
        "ai art" to "ai"
    )

    /** "Pro: burning photos…" → "photo".  Unknown → "project", no reason → "menu". */
    fun feature(reason: String?): String {
        if (reason == null) return "menu"
        // Lowercasing makes the match case-insensitive.
        val r = reason.lowercase()
        return keys.firstOrNull { r.contains(it.first) }?.second ?: "project"
    }

    /** Build the buy-page URL. */
    fun buyURL(platform: String, reason: String?, installID: String?): String {
        val f = feature(reason)
        // The install ID is form-encoded, so spaces become '+'. It is omitted when null.
        val iid = installID?.let { "&iid=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        return "https://laser-shop.example/buy/$platform?from=app-$f$iid"
    }
}
