package com.velnezo.desktop

/**
 * Wraps the cancel call as a function object so it can be passed wherever a () -> Unit callback is
 * expected.
 */
internal class AimCalibrationCancel(private val state: AppState) : () -> Unit {
    override fun invoke() = state.cancelAimCalibrationDialog()
}

/** Closes the aim dialog and drops the burned mark. */
internal fun AppState.cancelAimCalibrationDialog() {
    aimMarkAt = null
    showAimCalibration = false
}
