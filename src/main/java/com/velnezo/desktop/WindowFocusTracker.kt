package com.velnezo.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/** Stamps [FrontClick.cameForward] when the window gains focus. */
class WindowFocusTracker : WindowAdapter() {
    override fun windowGainedFocus(e: WindowEvent) {
        // Wall-clock milliseconds at the moment focus arrived.
        FrontClick.cameForward = System.currentTimeMillis()
    }
}
