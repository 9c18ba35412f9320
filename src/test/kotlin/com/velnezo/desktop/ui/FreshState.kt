package com.velnezo.desktop.ui

import com.velnezo.desktop.AppState
import java.util.UUID

/** A new AppState on a preferences node of its own, which is removed after [block]. */
internal fun <T> withFreshState(block: (AppState) -> T): T {
    val before = System.getProperty("velnezo.prefsNode")
    System.setProperty("velnezo.prefsNode", "velnezo-uitests/" + UUID.randomUUID())
    val state = try { AppState() } finally {
        if (before == null) System.clearProperty("velnezo.prefsNode") else System.setProperty("velnezo.prefsNode", before)
    }
    try { return block(state) } finally { state.prefs.removeNode() }
}
