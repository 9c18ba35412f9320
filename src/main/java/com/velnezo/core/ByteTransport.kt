/*
 * Contract for an openable byte channel reporting data, closure and errors through callbacks.
 */
package com.velnezo.core

/** Pluggable byte pipe. */
interface ByteTransport {
    val isOpen: Boolean
    val lastError: String?
    var onData: ((ByteArray) -> Unit)?
    var onClose: (() -> Unit)?
    fun open()
    fun write(data: ByteArray)
    fun close()
}
