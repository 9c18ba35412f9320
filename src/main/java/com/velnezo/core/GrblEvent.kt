/*
 * Events a GrblConnection pushes to its owner: status reports, alarm numbers, text messages,
 * console lines marked by direction, and the link closing.
 */
package com.velnezo.core

/** What a [GrblConnection] tells its owner about, as it happens. */
sealed interface GrblEvent {
    data class Status(val status: GrblStatus) : GrblEvent
    data class Alarm(val code: Int) : GrblEvent
    /** A message from the controller or from the connection itself. */
    data class Message(val text: String) : GrblEvent
    /** A line for the console: [sent] by us, or received. */
    data class Console(val line: String, val sent: Boolean) : GrblEvent
    object Disconnected : GrblEvent
}
