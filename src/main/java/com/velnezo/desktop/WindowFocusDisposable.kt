package com.velnezo.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import javax.swing.Timer

/** Removes the focus listener and stops the repaint [Timer] on dispose. */
class WindowFocusDisposable(
    private val windowScope: FrameWindowScope,
    private val focusListener: WindowFocusTracker,
    private val repaintTimer: Timer,
) : DisposableEffectResult {
    override fun dispose() {
        // Must be the same listener instance that was added, or nothing is removed.
        windowScope.window.removeWindowFocusListener(focusListener)
        // Stopped so the timer no longer fires after the window's effect ends.
        repaintTimer.stop()
    }
}
