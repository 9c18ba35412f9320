package com.velnezo.core

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/** Stateful G-code builder: tracks position, sends S before F, modal G0/G1, and time estimate. */
class GCodeWriter(private val maxSpindle: Double, private val rapidFeed: Double) {
    val lines = mutableListOf<String>()
    var seconds = 0.0
        private set
    private var x = 0.0
    private var y = 0.0
    private var lastFeed: Double? = null
    private var lastS: Int? = null
    private var lastMotion: String? = null

    /**
     * Percent is clamped to 0..100 before scaling, e.g. 50 with maxSpindle 1000 gives 500.
     */
    fun spindle(percent: Double): Int {
        val clamped = min(100.0, max(0.0, percent))
        return (clamped / 100 * maxSpindle).roundedHalfAwayFromZero().toInt()
    }

    fun raw(line: String) {
        lines += line
        // Spindle commands reset the modal S so the next burn re-emits it.
        if (line.startsWith("M3") || line.startsWith("M4") || line.startsWith("M5")) {
            lastS = null
        }
    }

    fun comment(text: String) { lines += "; $text" }

    fun rapid(nx: Double, ny: Double) {
        if (nx == x && ny == y && lastMotion != null) return
        // Distance over the per-minute feed, times 60, adds seconds to the estimate.
        seconds += (hypot(nx - x, ny - y) / rapidFeed) * 60
        lines += "G0" + axes(nx, ny)
        lastMotion = "G0"
        x = nx; y = ny
    }

    private fun axes(nx: Double, ny: Double): String {
        var s = ""
        // Axes are compared after formatting, so a change under 0.001 omits that axis; the first motion line
        // names both, since the head may be anywhere before it.
        if (fmt(nx) != fmt(x) || lastMotion == null) s += " X${fmt(nx)}"
        if (fmt(ny) != fmt(y) || lastMotion == null) s += " Y${fmt(ny)}"
        return s
    }

    fun burn(nx: Double, ny: Double, s: Int, feed: Double) {
        // Zero-length moves after the first motion emit nothing and leave modal S and F unchanged.
        if (nx == x && ny == y && lastMotion != null) return
        seconds += (hypot(nx - x, ny - y) / feed) * 60
        var line = if (lastMotion == "G1") "" else "G1"
        line += axes(nx, ny)
        // When modal G1 is omitted, the leading space from axes() is stripped.
        if (line.startsWith(" ")) line = line.substring(1)
        // S is written before F, each only when it changes.
        if (s != lastS) { line += " S$s"; lastS = s }
        if (feed != lastFeed) { line += " F${fmt(feed)}"; lastFeed = feed }
        lines += line
        lastMotion = "G1"
        x = nx; y = ny
    }
}
