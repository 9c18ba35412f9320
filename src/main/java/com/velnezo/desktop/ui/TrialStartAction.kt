package com.velnezo.desktop.ui

import androidx.compose.runtime.MutableState
import com.velnezo.desktop.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Start button of the trial dialog: runs the dialog's start action with its state.
 */
internal class TrialStartAction(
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

/**
 * Starts the free trial for the typed email: once it is granted the paywall closes and the trial
 * is logged; otherwise the reason shows in [problem]. [busy] is set while the request runs.
 */
internal fun trialDialogStart(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    state: AppState,
    email: MutableState<String>,
) {
    busy.value = true
    problem.value = null
    scope.launch {
        runCatching { state.pro.startTrial(email.value.trim()) }
            .onSuccess {
                state.showPaywall = false
                state.log("Free trial started.")
            }
            .onFailure { problem.value = it.message }
        busy.value = false
    }
}
