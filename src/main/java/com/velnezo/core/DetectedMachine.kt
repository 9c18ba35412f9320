package com.velnezo.core

/** A machine found on a port, with the build info it reported. */
data class DetectedMachine(
    val port: String,
    /** Raw build info string reported by the firmware. */
    val buildInfo: String,
    val profile: MachineProfile,
    /** False means the reported model was not recognised. */
    val recognised: Boolean,
)
