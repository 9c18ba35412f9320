package com.velnezo.desktop

import com.velnezo.core.GrblConnection

/**
 * Failures from open reach the caller, because nothing is caught here.
 */
private suspend fun connectOpen(conn: GrblConnection) = conn.open()
