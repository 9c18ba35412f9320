package com.velnezo.desktop.ui

import androidx.compose.runtime.MutableState
import com.velnezo.desktop.AppState

/**
 * Activates Pro with the entered code: on success the paywall closes and the unlock is logged, on
 * failure the reason is shown in [message]. [busy] is cleared either way.
 */
internal suspend fun paywallActivate(
    state: AppState,
    code: MutableState<String>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // Any exception counts as a failure, and its message, which may be null, becomes the shown
    // text.
    runCatching { state.pro.activate(code.value) }
        .onSuccess {
            state.showPaywall = false
            state.log("Pro unlocked.")
        }
        .onFailure { message.value = it.message }
    busy.value = false
}
