package com.velnezo.desktop.ui

import androidx.compose.runtime.MutableState
import com.velnezo.desktop.AppState
import kotlinx.coroutines.CoroutineScope

/**
 * The Start button of the trial dialog: runs the dialog's start action with its state.
 */
private class TrialStartAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val state: AppState,
    private val email: MutableState<String>
) : () -> Unit {
    /**
     * As a () -> Unit, an instance works as a click callback, and every call passes the same state
     * holders.
     */
    override fun invoke() =
        trialDialogStart(scope, busy, problem, state, email)
}
