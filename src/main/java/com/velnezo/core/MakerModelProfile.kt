/*
 * Reads a maker model's pipe-separated table into presets for one module and builds a
 * MachineProfile from the model, converting the table's mm/s into mm/min throughout.
 */
package com.velnezo.core

/** Parse this model's presets table for the given module. Rows are
 *  `module | material | mode | speed_mms | power_pct | passes | lpi`. */
fun MakerModel.presets(module: Double): List<MaterialPreset> =
    table.lines().mapNotNull { line ->
        val f = line.split("|")
        // Rows without exactly seven fields, or with a different module, are dropped; the header
        // row drops here because "module" isn't a number.
        if (f.size != 7 || f[0].toDoubleOrNull() != module) return@mapNotNull null
        // The mode must equal a LayerMode raw value exactly, or the row is dropped. Fields are
        // used untrimmed, and the module match is exact: a row for 10 matches only 10.0. An lpi of
        // 254 becomes 25.4 / 254 = 0.1 mm.
        val mode = LayerMode.entries.firstOrNull { it.raw == f[2] } ?: return@mapNotNull null
        // An unparsable speed, power or passes drops the row; only lpi may be missing.
        MaterialPreset(
            material = f[1],
            mode = mode,
            // The table gives mm/s and lines per inch; presets hold mm/min and a line pitch in mm.
            speed = (f[3].toDoubleOrNull() ?: return@mapNotNull null) * 60,
            powerPercent = f[4].toDoubleOrNull() ?: return@mapNotNull null,
            passes = f[5].toIntOrNull() ?: return@mapNotNull null,
            lineInterval = f[6].toDoubleOrNull()?.let { 25.4 / it },
        )
    }

/** The machine a model denotes. A model with exactly one positive module wattage is taken
 *  to be a laser of that wattage. */
val MakerModel.profile: MachineProfile get() {
    // [10.0] gives 10 W; [5.0, 10.0] gives null, and materials use the last module, 10.0.
    val watts = modules.singleOrNull()?.takeIf { it > 0.0 }
    // Without a bed size the work area defaults to 400 × 400 mm, and without a focus value the gap
    // is 0.
    return MachineProfile(
        id = id,
        displayName = name,
        workWidth = bed?.first ?: 400.0,
        workHeight = bed?.second ?: 400.0,
        focusGapMM = focus ?: 0.0,
        maxFeed = fastest * 60,
        materials = MachineProfile.makerMaterials(this, wattage = watts ?: modules.lastOrNull() ?: 0.0),
        laserWatts = watts,
    )
}
