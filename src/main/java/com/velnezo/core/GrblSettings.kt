package com.velnezo.core

/** The controller's settings, as read with `$$` (rows like `$130=400.000`). */
data class GrblSettings(val raw: Map<String, String> = emptyMap()) {
    /** Travel of each axis in mm ($130, $131), when the controller reports it. */
    val maxTravelX: Double? get() = raw["130"]?.toDoubleOrNull()?.takeIf { it > 0 }
    val maxTravelY: Double? get() = raw["131"]?.toDoubleOrNull()?.takeIf { it > 0 }

    /** A setting that keeps the machine from working as a laser, and the command that fixes it. */
    data class SetupProblem(val message: String, val fix: String?)

    /** Laser mode ($32) off makes the laser stop at every corner and burn dark spots. */
    val setupProblems: List<SetupProblem>
        get() = if (raw["32"] != null && raw["32"]?.toDoubleOrNull() != 1.0) listOf(
            SetupProblem("Laser mode is off (\$32=${raw["32"]}): the laser pauses at corners and burns dark spots.", "\$32=1")
        ) else emptyList()

    companion object {
        /** Reads every `$N=value` row; other lines are skipped. */
        fun parse(text: String): GrblSettings = GrblSettings(
            text.lines().mapNotNull { line ->
                val t = line.trim()
                if (!t.startsWith("$")) return@mapNotNull null
                val (key, value) = t.drop(1).split("=", limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
                key.trim() to value.substringBefore('(').trim()
            }.toMap()
        )
    }
}
