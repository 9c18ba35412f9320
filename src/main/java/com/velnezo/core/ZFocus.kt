package com.velnezo.core

import java.math.BigDecimal
import java.util.Locale

/**
 * GRBL capability checks and $J Z-jog command assembly.
 */
object ZFocus {

  // Minimum Z steps/mm ($102) for AUTO mode to enable the Z controls.
  const val LEAD_SCREW_STEPS_PER_MM = 400.0

  // Focus jog steps offered when Z controls are enabled.
  val steps = listOf(0.1, 1.0, 10.0)

  const val DEFAULT_STEP = 1.0

  // Screen context for the Focus jog controls.
  const val CAPTION = "Focus (Z)"
  const val HELP = "Moves the laser up or down to focus. Start with small steps near the material."

  // Warning shown under the focus step buttons
  const val BIG_STEP_WARNING = "10 mm steps: make sure the head is well clear of the material before moving down."

  // Decide whether controls should be enable or disabled based on ZAxisMode enum and GRBL settings.
  fun hasZ(settings: GrblSettings?, mode: ZAxisMode): Boolean = when (mode) {
    ZAxisMode.ON -> true
    ZAxisMode.OFF -> false
    // Missing settings, or a missing or non-numeric $102, count as 0, so AUTO then disables Z.
    ZAxisMode.AUTO -> (settings?.zStepsPerMm ?: 0.0) >= LEAD_SCREW_STEPS_PER_MM
  }

  // Z feed rate from $112, capped at 600; 300 when unknown or not positive.
  fun feed(settings: GrblSettings?): Double = settings?.zMaxRate?.takeIf { it > 0 }?.coerceAtMost(600.0) ?: 300.0

  // Build a relative Z jog in mm.
  fun jogCommand(dz: Double, feed: Double) = "\$J=G91 G21 Z${number(dz)} F${Math.round(feed)}"

  // Format a number for a GRBL command: round to 3 dp so float
  // error can't leak in, drop trailing zeros, and show -0 as 0.
  internal fun number(v: Double): String {
    // Rounding to 3 dp before BigDecimal keeps float error out, e.g. 0.1+0.2 gives "0.3";
    // toPlainString keeps 10.0 as "10" rather than "1E+1".
    val s = BigDecimal(String.format(Locale.US, "%.3f", v)).stripTrailingZeros().toPlainString()
    return if (s == "-0" || s == "0.000") "0" else s
  }


  fun stepLabel(step: Double): String = number(step)  // user facing.
}

/**
 * raw is keyed by setting number without the $; an absent or non-numeric value gives null.
 */
val GrblSettings.zStepsPerMm: Double? get() = raw["102"]?.toDoubleOrNull()
val GrblSettings.zMaxRate: Double? get() = raw["112"]?.toDoubleOrNull()
