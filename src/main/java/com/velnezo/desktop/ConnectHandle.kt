/*
 * Passes a GrblEvent to this AppState's handle, callable only from a coroutine.
 */
package com.velnezo.desktop

import com.velnezo.core.GrblEvent

internal suspend fun AppState.connectHandle(e: GrblEvent) = handle(e)
