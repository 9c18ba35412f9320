/*
 * Turns a GRBL alarm number into a sentence for the user, and GrblError.Alarm takes its message
 * from here. Numbers outside 1..9 get a generic sentence that still shows the number, so any code
 * the controller sends yields text.
 */
package com.velnezo.core

/** Plain-words meanings of GRBL 1.1's alarm codes. */
object GrblCodes {
    fun alarm(code: Int): String = when (code) {
        1 -> "Hard limit hit: the machine's position is lost. Click Home to unlock it."
        2 -> "The job goes beyond the machine's travel (soft limit). Click Home to unlock it."
        3 -> "Reset while moving: the position may be lost. Click Home to unlock it."
        4 -> "Probe fail: the probe was not in the expected state. Click Home to unlock it."
        5 -> "Probe fail: the probe didn't touch. Click Home to unlock it."
        6 -> "Homing failed: the cycle was reset. Click Home to try again."
        7 -> "Homing failed: a door opened during homing. Click Home to try again."
        8 -> "Homing failed: a limit switch didn't clear. Click Home to try again."
        9 -> "Homing failed: a limit switch wasn't found. Click Home to try again."
        else -> "The machine raised alarm $code and is locked. Click Home to unlock it."
    }
}
