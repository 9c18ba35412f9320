package com.velnezo.desktop

/** A line in the Console feed — its text, whether it was sent, and an id
 *  taken from a running counter unless one is given. */
data class ConsoleLine(val text: String, val sent: Boolean, val id: Long = nextId++) {
    /** How the console shows a line: a command sent to the laser, a GRBL error or alarm reply, or
     *  any other text. */
    enum class Kind { COMMAND, ERROR, TEXT }

    val kind: Kind get() = when {
        sent -> Kind.COMMAND
        text.startsWith("error:") || text.startsWith("ALARM:") -> Kind.ERROR
        else -> Kind.TEXT
    }

    companion object {
        /**
         * Counts up from 0 across every ConsoleLine built without an explicit id.
         */
        private var nextId = 0L
    }
}
