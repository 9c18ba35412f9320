/*
 * Opens the given GRBL connection by delegating to its open method, from a coroutine.
 */
package com.velnezo.desktop

import com.velnezo.core.GrblConnection

internal suspend fun connectOpen(conn: GrblConnection) = conn.open()
