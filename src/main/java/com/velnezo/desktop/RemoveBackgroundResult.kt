package com.velnezo.desktop

import com.velnezo.desktop.platform.BackgroundRemoval

/**
 * Removes the backdrop from the original photo, reporting download
 * progress and then the removal step. Returns a Result rather than
 * throwing.
 */
internal suspend fun removeBackgroundResult(
    state: AppState,
    edits: AppState.PhotoEdits,
): Result<ByteArray> = runCatching {
    // Fractions below 1.0 show a truncated percentage, e.g. 0.375 shows 37%. From 1.0 on, the
    // removal message shows.
    BackgroundRemoval.removeBackground(edits.original) { fraction ->
        state.removingBackground = if (fraction < 1.0) {
            "Downloading the background remover… ${(fraction * 100).toInt()}%"
        } else {
            "Removing the background…"
        }
    }
}
