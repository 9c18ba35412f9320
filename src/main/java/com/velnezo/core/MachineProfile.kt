/*
 * Describes a laser machine and derives adjusted copies of it. withLaser and makerMaterials read a
 * built-in maker's preset table, parsed by MakerModel.presets, for a chosen module wattage.
 * applying overlays the numbers the controller reports in $$, and startingSettings scales default
 * layer power by the laser's watts. The companion holds the built-in maker model, the profiles
 * built from it, and lookups by id, build-info text and bed size, all over the same small list.
 */
package com.velnezo.core

import kotlin.math.abs

/**
 * A laser machine: its work area, spindle (power) scale, speeds and the material presets that
 * start a job on it.
 */
data class MachineProfile(
    val id: String,
    val displayName: String,
    /** Work area in mm. */
    val workWidth: Double,
    val workHeight: Double,
    /** The S value that means full power ($30). */
    val maxSpindle: Double = 1000.0,
    val supportsHoming: Boolean = true,
    val focusGapMM: Double = 0.0,
    /** Fastest feed in mm/min. */
    val maxFeed: Double = 6000.0,
    /** Texts in the controller's build info that identify this machine. */
    val identifiers: List<String> = emptyList(),
    val materials: List<MaterialPreset> = emptyList(),
    /** The laser module's optical watts, when known. */
    val laserWatts: Double? = null,
    /** Acceleration in mm/s², when known. */
    val acceleration: Double? = null,
) {
    /** This profile with laser module [watts] and that module's material presets. */
    fun withLaser(watts: Double): MachineProfile {
        // Profiles whose id matches no built-in maker keep their materials and only gain the
        // wattage.
        val model = makers.firstOrNull { it.id == id }
        return copy(laserWatts = watts, materials = model?.let { makerMaterials(it, watts) } ?: materials)
    }

    /** This profile with what the controller reports about itself ($$). */
    fun applying(s: GrblSettings): MachineProfile {
        // Missing, unparsable, zero or negative values count as unreported, so the current field
        // stays.
        fun num(key: String) = s.raw[key]?.toDoubleOrNull()?.takeIf { it > 0 }
        // A non-zero $22 means homing is available. Feed and acceleration take the smaller of the
        // X and Y values, so the slower axis bounds both: $110=5000 and $111=3000 give maxFeed
        // 3000.
        return copy(
            workWidth = s.maxTravelX ?: workWidth,
            workHeight = s.maxTravelY ?: workHeight,
            maxSpindle = num("30") ?: maxSpindle,
            supportsHoming = s.raw["22"]?.toDoubleOrNull()?.let { it != 0.0 } ?: supportsHoming,
            maxFeed = listOfNotNull(num("110"), num("111")).minOrNull() ?: maxFeed,
            acceleration = listOfNotNull(num("120"), num("121")).minOrNull() ?: acceleration,
        )
    }

    /** Power % and speed (mm/min) that a new layer of [mode] starts with on this laser. */
    fun startingSettings(mode: LayerMode): Pair<Double, Double> {
        val (power, speed) = when (mode) {
            LayerMode.LINE -> 80.0 to 1500.0
            else -> 60.0 to 3000.0
        }
        // Holds the energy of a 7 W laser: stronger lasers start at lower power.
        val w = laserWatts ?: return power to speed
        // A LINE layer on a 10 W laser gets 80 × 7 / 10 = 56 %. On 1 W it gets 560, capped at 100.
        // On 100 W it gets 5.6, which rounds to 6 and is raised to 10. Zero watts divides to
        // infinity and also lands on 100.
        return (power * 7.0 / w).roundedHalfAwayFromZero().coerceIn(10.0, 100.0) to speed
    }

    companion object {
        /**
         * Rows are parsed by MakerModel.presets, and rows whose last column is blank get a null
         * line interval.
         */
        private val artilumeT1Model = MakerModel(
            id = "artilume-t1",
            name = "Artilume T1",
            bed = 150.0 to 200.0,
            focus = 5.0,
            fastest = 200.0,
            modules = listOf(5.5, 10.0, 1.0),
            table = """
                module|material|mode|speed_mms|power_pct|passes|lpi
                5.5|Basswood|fill|80|40|1|254
                5.5|Basswood|line|10|100|2|
                5.5|Basswood|image|100|45|1|254
                5.5|Basswood, 2 mm|line|12|100|1|
                5.5|Balsa|fill|100|25|1|254
                5.5|Balsa|line|15|100|1|
                5.5|Slate|fill|60|60|1|254
                5.5|Slate|image|80|60|1|318
                5.5|Anodized aluminum|fill|30|80|1|318
                5.5|Anodized aluminum|image|40|80|1|318
                5.5|Denim|fill|120|20|1|254
                5.5|Black cast acrylic|fill|60|40|1|254
                5.5|Cardboard|line|20|80|1|
                10|Basswood|fill|150|35|1|254
                10|Basswood|line|12|100|1|
                10|Basswood|image|180|40|1|254
                10|Basswood, 2 mm|line|20|100|1|
                10|Balsa|fill|180|20|1|254
                10|Balsa|line|25|100|1|
                10|Slate|fill|100|50|1|254
                10|Slate|image|120|50|1|318
                10|Anodized aluminum|fill|50|70|1|318
                10|Anodized aluminum|image|60|70|1|318
                10|Denim|fill|200|15|1|254
                10|Black cast acrylic|fill|100|35|1|254
                10|Black cast acrylic|line|5|100|3|
                10|Cardboard|line|35|70|1|
                1|Anodized aluminum|fill|40|90|1|508
                1|Anodized aluminum|image|50|90|1|508
                1|Stainless steel|fill|10|100|1|508
                1|Black cast acrylic|fill|60|60|1|318
                1|Faux leather|fill|80|50|1|254
            """.trimIndent(),
        )

        /** The built-in machine makers, with their preset tables. */
        private val makers = listOf(artilumeT1Model)

        /** The Artilume T1, with presets of its last module until the watts are known. */
        val artilumeT1: MachineProfile = artilumeT1Model.profile.copy(identifiers = listOf("Artilume T1", "Artilume-T1"))

        /** Any GRBL laser: a 400 × 400 mm work area, presets estimated for a 7 W laser. */
        val genericGRBL = MachineProfile(
            id = "generic-grbl",
            displayName = "GRBL laser",
            workWidth = 400.0,
            workHeight = 400.0,
            materials = makerMaterials(artilumeT1Model, 7.0),
        )

        /** The machines a user can pick. */
        val all: List<MachineProfile> = listOf(artilumeT1)

        /**
         * Unlike all, this also finds the generic profile by its id.
         */
        fun pickable(id: String): MachineProfile? = (all + genericGRBL).firstOrNull { it.id == id }

        /** The built-in machine the controller's build info names, or null. */
        fun match(info: String): MachineProfile? =
            all.firstOrNull { p -> p.identifiers.any { info.contains(it, ignoreCase = true) } }

        /** Built-in machines whose work area is [w] × [h] mm, either way round, within 5 mm. */
        fun looksLike(w: Double, h: Double): List<MachineProfile> = all.filter { p ->
            (abs(p.workWidth - w) <= 5 && abs(p.workHeight - h) <= 5) ||
                (abs(p.workWidth - h) <= 5 && abs(p.workHeight - w) <= 5)
        }

        /** The laser modules a machine can carry, when it offers a choice; otherwise null. */
        fun laserWattsChoices(id: String): List<Double>? =
            makers.firstOrNull { it.id == id }?.modules?.takeIf { it.size > 1 }

        /** Infrared (1064 nm) modules are the ones under 2 W. */
        fun isInfrared(watts: Double): Boolean = watts > 0 && watts < 2

        /** "10W", "5.5W", "1W IR". */
        fun moduleLabel(watts: Double): String = if (isInfrared(watts)) "${fmt(watts)}W IR" else "${fmt(watts)}W"

        /** [model]'s presets for a [wattage] module; a module it has no table for gets the nearest
         *  module's presets converted to that wattage (marked unverified). */
        fun makerMaterials(model: MakerModel, wattage: Double): List<MaterialPreset> {
            // fastest is in mm/s and presets are in mm/min, hence the factor 60.
            val maxSpeed = model.fastest * 60
            val own = model.presets(wattage)
            // A module with its own rows uses them, each passed through capped with the speed
            // limit.
            if (own.isNotEmpty()) return own.map { it.capped(maxSpeed) }
            // Infrared and diode modules mark different materials, so the nearest of the same kind.
            val from = model.modules.filter { isInfrared(it) == isInfrared(wattage) }
                .minByOrNull { abs(it - wattage) } ?: return emptyList()
            // With modules 5.5, 10 and 1, a 7 W request skips the infrared 1 W module and borrows
            // from 5.5, which is 1.5 away against 3 for 10; that is how the generic profile gets
            // its presets. An infrared wattage on a model with no infrared module returns an empty
            // list.
            return model.presets(from).map { it.scaled(from, wattage, maxSpeed) }
        }
    }
}
