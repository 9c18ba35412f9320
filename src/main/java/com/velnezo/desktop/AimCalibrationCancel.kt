package com.velnezo.desktop

/**
 * Wraps the cancel call as a function object so it can be passed wherever a () -> Unit callback is
 * expected.
 */
private class AimCalibrationCancel(private val state: AppState) : () -> Unit {
    override fun invoke() = state.cancelAimCalibrationDialog()
}
