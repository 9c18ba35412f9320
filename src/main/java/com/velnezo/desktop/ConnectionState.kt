/*
 * Connection states for the laser link; only Failed carries a reason.
 */
package com.velnezo.desktop

sealed interface ConnectionState {
    object Disconnected : ConnectionState
    object Searching : ConnectionState
    object Connected : ConnectionState
    data class Failed(val reason: String) : ConnectionState
}
