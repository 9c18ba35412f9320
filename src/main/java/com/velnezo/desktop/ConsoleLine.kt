package com.velnezo.desktop

/** A line in the Console feed — its text, whether it was sent, and an id
 *  taken from a running counter unless one is given. */
data class ConsoleLine(val text: String, val sent: Boolean, val id: Long = nextId++) {
    companion object {
        /**
         * Counts up from 0 across every ConsoleLine built without an explicit id.
         */
        private var nextId = 0L
    }
}
