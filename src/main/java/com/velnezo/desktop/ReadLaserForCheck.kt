package com.velnezo.desktop

import com.velnezo.core.GrblConnection

/**
 * Reads the firmware build info and settings for the laser-check form,
 * then fills in anything already known: wattage from the profile, and
 * brand and model when the machine was recognised.
 */
internal suspend fun readLaserForCheck(
    check: LaserCheck,
    connection: GrblConnection,
    state: AppState,
) {
    runCatching {
        check.firmware = connection.buildInfo()
        check.settings = connection.settings().raw
        // Only fills an empty field, so a value already entered is kept.
        if (check.watts.isEmpty()) {
            state.profile.laserWatts?.let {
                // Whole-number wattage drops the ".0": 40.0 shows as "40", while 5.5 stays "5.5".
                check.watts = if (it % 1.0 == 0.0) it.toInt().toString() else it.toString()
            }
        }
        if (check.brand.isEmpty() && state.recognised) {
            check.brand = "Artilume"
            check.model = "T1"
        }
    }.onFailure { check.readError = "Couldn’t read the laser’s settings: ${it.message}" }
    // Cleared after success or failure, so the form always leaves its reading state.
    check.reading = false
}
