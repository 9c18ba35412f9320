package com.velnezo.desktop

import com.velnezo.core.GrblConnection

/** Sends a Z jog command; a failure is recorded in lastError. */
internal suspend fun AppState.sendJogZ(conn: GrblConnection, command: String) {
    // The command is sent exactly as given, with no jog prefix added.
    runCatching { conn.send(command) }.onFailure { lastError = it.message }
}
