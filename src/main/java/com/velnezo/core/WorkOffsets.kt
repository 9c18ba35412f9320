package com.velnezo.core

import kotlin.math.abs

/** The machine's work-coordinate offsets, parsed from a $# report's `[G54:x,y]` and `[G92:x,y]` rows. */
data class WorkOffsets(val g54X: Double = 0.0, val g54Y: Double = 0.0, val g92X: Double = 0.0, val g92Y: Double = 0.0) {

  /** Combined X offset */
  val x get() = g54X + g92X

  /** Combined Y offset */
  val y get() = g54Y + g92Y

  /**
   * G54 is also checked on its own, because G92 can cancel it out: G54 X=5 with G92 X=-5 gives x=0
   * but is not zero.
   */
  val isZero: Boolean get() = abs(x) <  0.001 && abs(y) < 0.001 && abs(g54X) < 0.001 && abs(g54Y) < 0.001

  companion object {
    /**
     * Parse `$#` report lines into an offsets object.
     * Unknown rows are ignored.
     */
    fun parse(lines: List<String>): WorkOffsets {
      var offsets = WorkOffsets()

      for (line in lines) {
        val trimmed = line.trim()

        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) continue

        val content = trimmed.substring(1, trimmed.length - 1)
        val parts = content.split(":", limit = 2)

        if (parts.size != 2) continue

        val values = parts[1].split(",").mapNotNull { it.toDoubleOrNull() }

        if (values.size < 2) continue

        // A repeated row overwrites the earlier one, and rows with any other name are ignored.
        when (parts[0]) {
          "G54" -> offsets = offsets.copy(g54X = values[0], g54Y = values[1])
          "G92" -> offsets = offsets.copy(g92X = values[0], g92Y = values[1])
        }
      }

      return offsets
    }
  }
}
