package com.velnezo.desktop

/**
 * Advances the run banner's progress, but only while a job is still
 * running.
 */
internal fun setRunningProgress(state: AppState, sent: Int, total: Int) {
    // Any non-running state is left alone, so late progress can't bring a job back.
    if (state.jobState is JobState.Running) {
        state.jobState = JobState.Running(sent, total)
    }
}
