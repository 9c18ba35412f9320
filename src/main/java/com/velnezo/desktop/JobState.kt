package com.velnezo.desktop

/**
 * Phase of a job: Idle, Framing, Running or Paused.
 */
sealed interface JobState {
    /** No open job. */
    object Idle : JobState

    /** Retracing the frame; the burn hasn't started. */
    object Framing : JobState

    /** Stream open and unpaused; [sent] of [total] lines sent. */
    data class Running(val sent: Int, val total: Int) : JobState

    /** Stream open but paused. */
    object Paused : JobState
}
