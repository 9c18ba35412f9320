package com.velnezo.core

/** Why a command sent to the laser did not succeed. */
sealed class GrblError(message: String) : Exception(message) {
    /** The laser is not connected. */
    object NotConnected : GrblError("The laser is not connected.")

    /** The link to the laser closed. */
    object Disconnected : GrblError("The laser was disconnected.")

    /** Cancelled by a reset (ours, or the controller restarting). */
    object Cancelled : GrblError("Cancelled: the laser was reset.")

    /** No answer to [command] in time. */
    class Timeout(val command: String) : GrblError("The laser didn't answer “$command” in time.")

    /** The controller rejected [command] with error:[code]. */
    class MachineError(val code: Int, val command: String) :
        GrblError("The laser rejected “$command” (error $code).")

    /** The controller raised ALARM:[code]. */
    class Alarm(val code: Int) : GrblError(GrblCodes.alarm(code))
}
