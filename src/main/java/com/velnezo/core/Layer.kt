package com.velnezo.core

import kotlin.math.abs
import kotlin.math.max

/** One ordered pass the laser makes: a mode, how strongly, how fast — and, for image layers,
 *  how to dither, how detailed a scan, and how many times to go over it. */
data class Layer(
    val id: String = newId(),
    val name: String,
    val mode: LayerMode,
    /** Laser power as a percentage of full power. */
    val powerPercent: Double,
    /** Speed at which the layer is run. */
    val speed: Double,
    /** How many times the layer's job is repeated. */
    val passes: Int = 1,
    val enabled: Boolean = true,

    /** Pitch between raster scan lines, in mm — the resolution of a fill or an image engrave
     *  (smaller = finer detail, slower job). */
    val lineInterval: Double = 0.1,

    // Image-layer raster controls.
    val dither: DitherMethod = DitherMethod.STUCKI,
    /** Lowest laser power used for an image, as a percentage. */
    val minPowerPercent: Double = 0.0,
    /** Luminance split used by threshold dithering. */
    val threshold: Int = 128,
    /** Angle the scan lines run at (0 = horizontal). */
    val scanAngle: Double = 0.0,
    /** Scan a second, crossing set of lines for a cross-hatched look. */
    val crossHatch: Boolean = false,
    /** Scan lines in both directions. */
    val bidirectional: Boolean = true,
    /** Turn on air assist for the duration of this layer. */
    val airAssist: Boolean = false,
    /** Pause the job after this layer. */
    val pauseAfter: Boolean = false,
    /** Hold [powerPercent] steady for the whole pass. */
    val constantPower: Boolean = false,
) {
    /** Levels of optical detail for engraving an image, mapped to a scan-line pitch. */
    enum class Detail(val interval: Double, val label: String) {
        /**
         * Entries run coarse to fine. When an interval is equally near two entries, [detail] picks
         * the earlier, coarser one. 0.15 mm is about 169 lines/inch, 0.10 is 254 and 0.07 about
         * 363.
         */
        FAST(0.15, "Fast"),
        NORMAL(0.10, "Normal"),
        FINE(0.07, "Fine");

        /**
         * A label matches a detail within 0.0005 mm, so float noise like 0.1000001 still reads
         * "Normal". Otherwise it shows 25.4 mm per inch over the pitch: 0.05 mm gives 508
         * lines/inch. The pitch is floored at 0.01 mm, so zero or negative intervals show 2540
         * rather than dividing by zero.
         */
        companion object {
            /** The matching [Detail]'s label, or the interval expressed as lines per inch. */
            fun label(lineInterval: Double): String =
                entries.firstOrNull { abs(it.interval - lineInterval) < 0.0005 }?.label
                    ?: "${Math.round(25.4 / max(lineInterval, 0.01))} lines/inch"
        }
    }

    /** The nearest named [Detail] for this layer's line interval. */
    val detail: Detail get() = Detail.entries.minByOrNull { abs(it.interval - lineInterval) } ?: Detail.NORMAL

    /** A copy of this layer with [preset]'s power, speed, pass count and line interval
     *  (the layer's own interval is kept when the preset has none). */
    fun applying(preset: MaterialPreset): Layer = copy(
        powerPercent = preset.powerPercent,
        speed = preset.speed,
        passes = preset.passes,
        lineInterval = preset.lineInterval ?: lineInterval,
    )
}
