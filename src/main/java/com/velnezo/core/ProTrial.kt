package com.velnezo.core

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The Pro trial: a finite trial described by two timestamps, a start and an
 * end, pinned to one device.
 *
 *  - Lapse floors local time against the highest now seen (max(now, seen)),
 *    so moving the device clock back can never un-lapse a trial.
 *    [CLOCK_SLACK] tolerates a small backwards skew before the clock is
 *    reported as moved back.
 */
object ProTrial {
    /** The Pro trial is disabled on this app. */
    const val ENABLED = false

    /** Tolerated backwards clock skew, in seconds. */
    const val CLOCK_SLACK = 60 * 60

    data class Grant(val device: String, val startsAt: Int, val endsAt: Int) {
        /**
         * Rounds to the nearest whole day: a window of 7 days less one hour (601,200 s) gives 7.
         */
        val days: Int get() = ((endsAt - startsAt).toDouble() / 86_400).roundToInt()
    }

    /**
     * Parse + validate a grant response: only a payload of kind trial, without
     * code or tier, for the right device and with a sane window becomes a
     * Grant. Anything unparseable yields null.
     */
    fun grant(body: String, device: String): Grant? {
        // Malformed JSON or a non-object body throws inside and comes back as null; the early
        // returns leave grant itself.
        return runCatching {
            val payload = Json.parseToJsonElement(body).jsonObject
            val start = payload["startsAt"]?.jsonPrimitive?.intOrNull
            val end = payload["endsAt"]?.jsonPrimitive?.intOrNull
            if (payload["kind"]?.jsonPrimitive?.contentOrNull != "trial" || "code" in payload || "tier" in payload) return null
            // Non-integer or out-of-range timestamps read as null and are rejected, as is end <=
            // start.
            if (payload["device"]?.jsonPrimitive?.contentOrNull != device || start == null || end == null || end <= start) return null
            Grant(device, start, end)
        }.getOrNull()
    }

    sealed interface State {
        data class Active(val daysLeft: Int) : State
        data object Ended : State
        data object ClockMovedBack : State
    }

    /** Evaluate a trial from raw inputs — the now < seen − slack guard keeps a
     *  backwards clock jump from extending the trial. */
    fun state(endsAt: Int, now: Int, seen: Int): State = when {
        // Checked before lapse. With seen = 10,000, now = 6,000 is below 6,400 and reports
        // ClockMovedBack; now = 7,000 passes and is floored to 10,000.
        now < seen - CLOCK_SLACK -> State.ClockMovedBack
        else -> if (max(now, seen) < endsAt)
            // Ceiling counts any partial day as whole: 90,000 s left gives 2 and 1 s gives 1, so
            // Active never carries 0.
            State.Active(ceil((endsAt - max(now, seen)).toDouble() / 86_400).toInt())
        else State.Ended
    }

    /** A clock shifted by [offset]. */
    fun corrected(clock: Int, offset: Int): Int = clock + offset

    /**
     * Whether a countdown reminder is due at [daysLeft]: only in the 3- and
     * 2-day windows, only when fewer days are left than the trial's [days],
     * and only descending below the last reminded day count.
     */
    fun reminderDue(daysLeft: Int, days: Int, lastReminded: Int?): Boolean =
        (daysLeft == 3 || daysLeft == 2) && daysLeft < days && daysLeft < (lastReminded ?: Int.MAX_VALUE)

    /** The reminder body. */
    fun reminder(daysLeft: Int, endDate: String) =
        "You have $daysLeft days left of your free Pro trial. It ends on $endDate. " +
            "After that VelneZo goes back to the free version, and your designs still open."
}
