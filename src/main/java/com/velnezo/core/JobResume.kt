package com.velnezo.core

import java.util.Locale

/**
 * Plans how to resume an interrupted laser job from a point near the last
 * confirmed line.
 *
 * The plan starts a safe margin before the confirmed index, or at the segment
 * the head is known to be on. It then prefixes a setup that puts the laser off,
 * selects absolute millimetres and moves to the start point.
 */
object JobResume {

    /** Lines with `;` comments stripped and blank lines dropped. */
    fun commands(lines: List<String>): List<String> =
        lines.map { it.split(';', limit = 2)[0].trim() }.filter { it.isNotEmpty() }

    private class State {
        var x: Double = 0.0
        var y: Double = 0.0
        var absolute: Boolean = true
        var motion: String = "G0"
        var laser: String = "M5"
        var feed: Double? = null
        var power: Double = 0.0
    }

    private val word = Regex("([A-Z])\\s*([-+]?[0-9]*\\.?[0-9]+)")

    /** Apply one command to [s]; false if it makes position ambiguous (arc, relative). */
    private fun apply(s: State, c: String): Boolean {
        var nx: Double? = null
        var ny: Double? = null
        for (m in word.findAll(c.uppercase())) {
            // Values that do not parse as numbers are ignored.
            val v = m.groupValues[2].toDoubleOrNull() ?: continue
            when (m.groupValues[1]) {
                "G" -> when (v) {
                    0.0 -> s.motion = "G0"
                    1.0 -> s.motion = "G1"
                    2.0, 3.0 -> return false
                    90.0 -> s.absolute = true
                    91.0 -> s.absolute = false
                }
                "M" -> when (v) {
                    3.0 -> s.laser = "M3"
                    4.0 -> s.laser = "M4"
                    5.0 -> s.laser = "M5"
                }
                "X" -> nx = v
                "Y" -> ny = v
                "S" -> s.power = v
                "F" -> s.feed = v
            }
        }
        // G91 by itself is accepted, but any X or Y while relative fails the plan. G90/G91 in the
        // same command is applied before this check, so "G91 X1" fails.
        if (!s.absolute && (nx != null || ny != null)) return false
        nx?.let { s.x = it }
        ny?.let { s.y = it }
        return true
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator. For example, 1.5 becomes "1.500", then
     * "1.5", and 2.0 becomes "2".
     */
    private fun f(v: Double): String =
        String.format(Locale.ROOT, "%.3f", v).trimEnd('0').trimEnd('.')

    data class Plan(val fromIndex: Int, val fractionDone: Double, val lines: List<String>)

    /**
     * Build a recovery plan, or null when it cannot be done safely.
     *
     * @param lastX last known head X, or null when unknown; matched against the
     *   segments shortly before [confirmed].
     */
    fun plan(
        lines: List<String>,
        confirmed: Int,
        lastX: Double?,
        lastY: Double?,
    ): Plan? {
        val cmds = commands(lines)
        if (cmds.isEmpty()) return null
        val safeLead = 128
        // How far back to look for the segment the head is on.
        val scanLimit = 600

        // Replay the commands, recording the modal state in force at the start
        // of each one. Ambiguous input (G2/G3 or a G91 move) fails the plan.
        val n = cmds.size
        val done = confirmed.coerceIn(0, n)
        val s = State()
        val before = ArrayList<State>(n)

        for (c in cmds) {
            // A copy is stored because s keeps changing; storing s itself would make every entry
            // alias the final state.
            before += State().also {
                it.x = s.x
                it.y = s.y
                it.absolute = s.absolute
                it.motion = s.motion
                it.laser = s.laser
                it.feed = s.feed
                it.power = s.power
            }
            if (!apply(s, c)) return null
        }
        // For example, done 300 gives 172, and done 50 gives 0.
        val conservativeIndex = maxOf(0, done - safeLead)

        fun startOf(i: Int) = before[i]
        // The last command ends in the final replayed state s.
        fun endOf(i: Int) = if (i + 1 < n) before[i + 1] else s

        // Skip forward past lines that neither move the head nor switch the laser.
        fun advanceFromCandidate(candidate: Int): Int {
            var i = candidate
            while (i < n) {
                val start = startOf(i)
                val end = endOf(i)
                // Laser switches count as work even without motion. The M3/M4/M5 prefix test also
                // matches longer words such as M30.
                if (end.x != start.x || end.y != start.y || isMotionSetup(cmds[i])) return i
                i++
            }
            return n
        }

        // With a known head position, start from the latest segment within
        // tolerance of it instead of the conservative margin.
        val tolerance = 0.05
        var suspect = conservativeIndex
        if (lastX != null && lastY != null) {
            // Scans newest to oldest so the latest matching segment wins. The n - 1 clamp is
            // needed because done can equal n.
            for (i in minOf(done, n - 1) downTo maxOf(0, done - scanLimit)) {
                val start = startOf(i)
                val end = endOf(i)
                if (distanceToSegment(lastX, lastY, start.x, start.y, end.x, end.y) <= tolerance) {
                    suspect = i; break
                }
            }
        }

        val from = advanceFromCandidate(suspect)
        // Only stationary, non-laser commands remain, so there is nothing to resume.
        if (from >= n) return null

        val st = startOf(from)
        val pre = mutableListOf<String>()
        // Laser off, absolute millimetres, rapid to the start point.
        pre += "M5 S0"
        pre += "G90 G21"
        pre += "G0 X${f(st.x)} Y${f(st.y)}"
        // Restore the laser mode and feed in force at the start point with zero
        // power, then return to G0 if that was the active motion mode.
        if (st.laser != "M5") {
            pre += "${st.laser} S0"
            val feed = st.feed?.let { " F${f(it)}" } ?: ""
            // A zero-length G1 re-establishes G1 mode and the feed without moving the head.
            pre += "G1 X${f(st.x)} Y${f(st.y)}$feed"
            if (st.motion == "G0") pre += "G0 X${f(st.x)} Y${f(st.y)}"
        } else {
            st.feed?.let {
                pre += "G1 X${f(st.x)} Y${f(st.y)} F${f(it)}"
                if (st.motion == "G0") pre += "G0 X${f(st.x)} Y${f(st.y)}"
            }
        }
        // For example, from 250 of 1000 commands gives 0.25.
        return Plan(from, from.toDouble() / n, pre + tail(cmds, from, st.power))
    }

    /**
     * Commands from [index] on. Within the first 64 of them, the first move that
     * comes before any S word gets `S[power]` appended.
     */
    internal fun tail(cmds: List<String>, index: Int, power: Double): List<String> {
        val out = cmds.subList(index, cmds.size).toMutableList()
        val powerWindow = 64
        val search = minOf(powerWindow, out.size)
        for (j in 0 until search) {
            val letters = letters(out[j])
            // An S word on or before the first move sets power itself, so nothing is appended.
            if (letters.contains('S')) break     // power known from here
            if (letters.contains('X') || letters.contains('Y')) {
                // The setup leaves power at S0, so the first move gets the power in force at the
                // start point.
                out[j] = "${out[j]} S${f(power)}"
                break
            }
        }
        return out
    }

    /** Letters in [command] that are followed by a number. */
    private fun letters(command: String): Set<Char> {
        val output = mutableSetOf<Char>()
        val upper = command.uppercase()
        for (x in upper.indices) {
            if (upper[x] !in 'A'..'Z') continue
            var y = x + 1
            // Only spaces are skipped between a letter and its number, not tabs.
            while (y < upper.length && upper[y] == ' ') y++
            if (y < upper.length && (upper[y].isDigit() || upper[y] == '.' ||
                        upper[y] == '-' || upper[y] == '+')) {
                output += upper[x]
            }
        }
        return output
    }

    private fun isMotionSetup(c: String): Boolean =
        c.uppercase().let { it.startsWith("M3") || it.startsWith("M4") || it.startsWith("M5") }

    private fun distanceToSegment(
        px: Double,
        py: Double,
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
    ): Double {
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment is a point; this also avoids dividing by zero.
        if (len2 == 0.0) return kotlin.math.hypot(px - ax, py - ay)
        // t is clamped to [0, 1], so points beyond an end measure to that endpoint.
        val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        return kotlin.math.hypot(px - (ax + t * dx), py - (ay + t * dy))
    }
}
