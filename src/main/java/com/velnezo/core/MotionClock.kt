package com.velnezo.core

import kotlin.math.hypot

/**
 * Estimates how long queued G-code motion keeps the machine busy. Each line's
 * F, G0/G1–G3, X and Y words update the tracked feed, mode and position;
 * rapids are priced at 3000 mm/min.
 */
class MotionClock {
    private var x = 0.0
    private var y = 0.0
    private var feed = 3000.0 // mm/min until F
    private var rapid = true  // G0 until G1/G2/G3
    private var busyUntil = 0L

    /** Estimated seconds the line just queued spends moving, 0 for non-motion. */
    var lastMoveSeconds = 0.0
        private set

    fun add(line: String, now: Long = System.nanoTime()) {
        lastMoveSeconds = 0.0
        var nx = x; var ny = y; var moves = false
        // Words are split on single spaces, and words without a numeric tail are skipped.
        for (word in line.uppercase().split(" ")) {
            if (word.isEmpty()) continue
            val v = word.drop(1).toDoubleOrNull() ?: continue
            // G words are compared as numbers, so G00 and G01 count the same as G0 and G1.
            when (word[0]) {
                'G' -> when (v) {
                    0.0 -> rapid = true
                    1.0, 2.0, 3.0 -> rapid = false
                    else -> {}
                }
                'X' -> { nx = v; moves = true }
                'Y' -> { ny = v; moves = true }
                'F' -> if (v > 0) feed = v
            }
        }
        // Feed and mode from a line with no X or Y still take effect. G92 and $ lines update
        // neither the position nor the busy time.
        if (!moves || line.uppercase().startsWith("G92") || line.startsWith("$")) return
        val dist = hypot(nx - x, ny - y)
        x = nx; y = ny
        val speed = if (rapid) 3000.0 else feed // mm/min
        lastMoveSeconds = dist / speed * 60
        // A move queues after any pending ones, or starts at now once the queue has drained. For
        // example, 30 mm at F600 adds 3 s.
        busyUntil = maxOf(busyUntil, now) + (lastMoveSeconds * 1e9).toLong()
    }

    /** Estimated seconds of queued motion remaining at `now`. */
    fun secondsLeft(now: Long = System.nanoTime()): Double = maxOf(0.0, (busyUntil - now) / 1e9)
}
