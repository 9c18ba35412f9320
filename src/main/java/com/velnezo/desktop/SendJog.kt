/*
 * Builds a relative jog in millimetres and sends it, recording any send failure in lastError.
 */
package com.velnezo.desktop

import com.velnezo.core.GrblConnection

/** Desktop jog: relative $J=G91 G21 move by dx/dy at the given feed. */
internal suspend fun AppState.sendJog(conn: GrblConnection, dx: Double, dy: Double, feed: Double) {
    // G91 makes X and Y relative to the current position, and G21 sets millimetres.
    val cmd = buildString { append("\$J=G91 G21 X$dx Y$dy F$feed") }
    runCatching {
        // The numbers print as Kotlin doubles, so a dx of 5.0 goes out as X5.0.
        conn.send(cmd)
    }.onFailure { lastError = it.message }
}
