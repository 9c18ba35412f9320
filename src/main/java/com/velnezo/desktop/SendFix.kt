/*
 * Sends a settings fix to the controller, then re-reads the settings to refresh the stored
 * settings, profile and warnings, and logs the fix.
 */
package com.velnezo.desktop

import com.velnezo.core.GrblConnection

internal suspend fun AppState.sendFix(conn: GrblConnection, fix: String) {
    // Any failure, including a failed settings read, stops the rest and only sets lastError.
    runCatching {
        conn.send(fix)
        // Settings are re-read after the fix so the profile and warnings match the machine.
        val s = conn.settings()
        laserSettings = s
        profile = profile.applying(s)
        setupWarnings = s.setupProblems
        // The log line is written only after both the send and the settings read succeed.
        log("Fixed: $fix")
    }.onFailure { lastError = it.message }
}
