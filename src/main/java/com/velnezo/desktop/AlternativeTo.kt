package com.velnezo.desktop

import java.net.HttpURLConnection
import java.net.URI
import java.util.prefs.Preferences

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Easy-dismiss nudge for an AlternativeTo listing.
 *
 * The "dismiss" is a soft "later": we remember we showed it and stop asking for a week
 * (or until the user completes it, or hits the cap).
 *
 * The listing URL comes from the backend's app config (`alternativeTo`).
 */
object AlternativeTo {
    const val SHOWN = "altToShown"
    const val LAST = "altToLast"
    const val DONE = "altToDone"
    /** Stop asking after this many times. */
    const val MAX_TIMES = 2
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    const val GAP_MS = 7L * 24 * 60 * 60 * 1000 // ~a week between asks

    /** Whether to show the nudge now. */
    fun due(prefs: Preferences, now: Long = System.currentTimeMillis()): Boolean {
        if (prefs.getBoolean(DONE, false)) return false
        if (prefs.getInt(SHOWN, 0) >= MAX_TIMES) return false
        val last = prefs.getLong(LAST, 0L)
        // A stored 0 means it was never shown, so the first ask is due at once.
        return last == 0L || now - last >= GAP_MS
    }

    /** Record that we showed it: bump the count and restart the clock. */
    fun markShown(prefs: Preferences, now: Long = System.currentTimeMillis()) {
        // With MAX_TIMES = 2, the second call makes due() false for good.
        prefs.putInt(SHOWN, prefs.getInt(SHOWN, 0) + 1)
        prefs.putLong(LAST, now)
    }

    /** The user completed the listing — never nag again. */
    fun markDone(prefs: Preferences) = prefs.putBoolean(DONE, true)

    /**
     * The listing URL out of the backend's app-config JSON
     * (`{ "alternativeTo": { "on": true, "url": "https://alternativeto.net/..." } }`),
     * or null when it is switched off, missing, or not an https alternativeto.net page.
     */
    fun listingUrl(configJson: String): String? = runCatching {
        // Malformed or non-object JSON throws here and ends up as null through runCatching.
        val alt = Json.parseToJsonElement(configJson).jsonObject["alternativeTo"]?.jsonObject ?: return null
        if (alt["on"]?.jsonPrimitive?.booleanOrNull != true) return null
        val url = alt["url"]?.jsonPrimitive?.content ?: return null
        val uri = URI(url)
        // The host must match exactly, so other subdomains and http links yield null.
        if (uri.scheme == "https" &&
            (uri.host == "alternativeto.net" || uri.host == "www.alternativeto.net")) url else null
    }.getOrNull()

    /** Pull the configured AlternativeTo listing URL from the backend, or null. */
    fun fetchListingUrl(base: String = LaserCheck.base): String? = runCatching {
        val c = URI("$base/api/app-config").toURL()
            .openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        // A non-200 status, a timeout or a network error all give null.
        listingUrl(if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else return null)
    }.getOrNull()
}
