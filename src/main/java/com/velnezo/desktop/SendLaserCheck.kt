package com.velnezo.desktop

import kotlinx.serialization.json.JsonObject

/**
 * Sends a laser check and logs the outcome, or records the error.
 */
internal suspend fun sendLaserCheck(
    state: AppState,
    check: LaserCheck,
    body: JsonObject,
    laser: String,
) {
    runCatching { check.send(body, laser) }
        .onSuccess { state.log("Sent your $laser laser check (${check.sent.firstOrNull()?.id}). Thank you!") }
        .onFailure { check.sendError = it.message }
    // Cleared after both success and failure, so the form never stays stuck sending.
    check.sending = false
}
