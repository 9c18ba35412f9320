package com.velnezo.core

/**
 * Starting settings for a material: power % and speed for a layer mode.
 * `verified` flags the presets that have been tested.
 */
data class MaterialPreset(
    val material: String,
    val mode: LayerMode,
    val powerPercent: Double,
    val speed: Double,
    val passes: Int = 1,
    val verified: Boolean = false,
    /** Line interval override; null leaves the layer's own. */
    val lineInterval: Double? = null,
) {
    val id: String get() = "$material-${mode.raw}"
    val marksLight: Boolean get() = material in lightMarking

    /** Caps the speed at maxSpeed, scaling power down in proportion (never below 1%). */
    fun capped(maxSpeed: Double): MaterialPreset {
        // A maxSpeed of zero or less means no cap, and presets already within the cap come back
        // unchanged.
        if (maxSpeed <= 0 || speed <= maxSpeed) return this
        // Power scales with the speed ratio and is rounded to a whole percent. For example, 80% at
        // 6000 capped to 3000 gives 40%.
        val newPower = maxOf(1.0, Math.round(powerPercent * maxSpeed / speed).toDouble())
        return copy(speed = maxSpeed, powerPercent = newPower)
    }

    /** Rough conversion of this preset to a laser of another wattage, holding the energy per mm.
     *  The result is marked unverified. */
    fun scaled(fromWatts: Double, toWatts: Double, maxSpeed: Double): MaterialPreset {
        if (fromWatts <= 0 || toWatts <= 0 || fromWatts == toWatts) return this
        // For example, 40 W at 50% and speed 1000 gives 2. At 20 W the speed halves to 500 and the
        // power stays at 50%.
        val energy = fromWatts * powerPercent / speed
        var s = minOf(speed * toWatts / fromWatts, maxSpeed)
        // Below 10% power, hold power at 10% and recompute the speed for the same energy.
        var power = energy * s / toWatts
        if (power < 10.0) {
            power = 10.0
            s = minOf(maxSpeed, toWatts * power / energy)
        }
        return copy(powerPercent = minOf(100.0, power.roundedHalfAwayFromZero()), speed = maxOf(100.0, (s / 50).roundedHalfAwayFromZero() * 50), verified = false)
    }

    companion object {
        val lightMarking = setOf("Slate", "Anodized aluminum", "Denim", "Black cast acrylic")
    }
}
