/*
 * Parses one Grbl status report line into an immutable snapshot, or returns null when the line is
 * not a bracketed report. The parse method strips the angle brackets, splits the body on '|' and
 * reads the first field as the state. It then folds each later key:value field into a copy of the
 * snapshot. The WPos-to-machine conversion runs only after every field is read, so it works
 * whatever order WPos and WCO arrive in.
 */
package com.velnezo.core

/**
 * A Grbl real-time status report, parsed from a line shaped like:
 * `<Run|MPos:10.000,20.000,0.000|FS:1200,9000|WCO:0.000,0.000|Pn:XY|SD:1.2,/sd/job.nc>`
 *
 * Positions are read as doubles.
 */
data class GrblStatus(
    val state: State,
    val stateText: String,
    val machineX: Double = 0.0,
    val machineY: Double = 0.0,
    val feed: Double = 0.0,
    val spindle: Double = 0.0,
    val pins: String = "",
    /** 0...1 during an SD-card job; null when not SD printing. */
    val sdProgress: Double? = null,
    val offsetX: Double? = null,
    val offsetY: Double? = null,
) {
    enum class State(val raw: String?) {
        IDLE("Idle"),
        RUN("Run"),
        HOLD("Hold"),
        JOG("Jog"),
        ALARM("Alarm"),
        DOOR("Door"),
        CHECK("Check"),
        HOME("Home"),
        SLEEP("Sleep"),
        UNKNOWN(null);

        companion object {
            /**
             * The match is exact and case-sensitive, so any other text maps to UNKNOWN.
             */
            fun of(raw: String) = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
        }
    }

    companion object {
        fun parse(line: String): GrblStatus? {
            val t = line.trim()
            // The line "<>" passes this check, but its empty body leaves no fields, so parse
            // returns null at the firstOrNull check.
            if (!t.startsWith("<") || !t.endsWith(">") || t.length < 2) return null
            val body = t.substring(1, t.length - 1)
            val fields = body.split("|").filter { it.isNotEmpty() }
            val first = fields.firstOrNull() ?: return null
            // For "Hold:0", the state is HOLD while stateText keeps the full "Hold:0".
            val state = State.of(first.split(":").firstOrNull { it.isNotEmpty() } ?: first)
            var s = GrblStatus(state = state, stateText = first)
            // This tracks the last position field seen, so a later MPos clears an earlier WPos.
            var workPosition = false

            for (field in fields.drop(1)) {
                val parts = field.split(":", limit = 2)
                // Fields without a colon are skipped.
                if (parts.size != 2) continue
                val key = parts[0]
                val nums = parts[1].split(",").filter { it.isNotEmpty() }.mapNotNull { it.toDoubleOrNull() }
                // Unknown keys are ignored. SD turns a percentage into a fraction, so "50.0"
                // becomes 0.5, and Pn keeps its raw text.
                when (key) {
                    "MPos", "WPos" -> if (nums.size >= 2) { s = s.copy(machineX = nums[0], machineY = nums[1]); workPosition = key == "WPos" }
                    "F" -> nums.firstOrNull()?.let { s = s.copy(feed = it) }
                    "FS" -> if (nums.size >= 2) s = s.copy(feed = nums[0], spindle = nums[1])
                    "Pn" -> s = s.copy(pins = parts[1])
                    "WCO" -> if (nums.size >= 2) s = s.copy(offsetX = nums[0], offsetY = nums[1])
                    "SD" -> parts[1].split(",").firstOrNull()?.toDoubleOrNull()?.let { s = s.copy(sdProgress = it / 100.0) }
                }
            }
            // A work position plus the work coordinate offset is the machine position.
            if (workPosition && s.offsetX != null && s.offsetY != null) s = s.copy(machineX = s.machineX + s.offsetX, machineY = s.machineY + s.offsetY)
            return s
        }
    }
}
