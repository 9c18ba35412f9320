/*
 * Stores the user's own materials as a JSON array under one Preferences key and merges them with
 * the profile's built-in catalog, filtered to the active laser wattage. loadSavedMaterials parses
 * the stored string. storeSavedMaterials sets the in-memory myMaterials and rewrites the whole
 * array, so each save or delete replaces every stored entry. Saving captures one preset per layer
 * mode from the current document, and lookups put your own presets ahead of catalog entries with
 * the same name.
 */
package com.velnezo.desktop

import com.velnezo.core.LayerMode
import com.velnezo.core.MachineProfile
import com.velnezo.core.MaterialPreset
import com.velnezo.core.ProfileJson
import java.util.prefs.Preferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// User-saved ("your own") materials, persisted as JSON in Preferences — presets are keyed by the laser
// wattage they were tuned for.

private const val KEY = "myMaterials"

/**
 * Any missing key, wrong type or malformed JSON makes the whole load return an empty list instead
 * of throwing, so one bad entry discards every saved material.
 */
fun loadSavedMaterials(prefs: Preferences): List<SavedMaterial> {
    return runCatching {
        val s = prefs.get(KEY, null) ?: return emptyList()
        Json.parseToJsonElement(s).jsonArray.map { e ->
            val o = e.jsonObject
            SavedMaterial(
                name = o.getValue("name").jsonPrimitive.content,
                watts = o.getValue("watts").jsonPrimitive.double,
                marksLight = o.getValue("marksLight").jsonPrimitive.boolean,
                presets = o.getValue("presets").jsonArray.map { ProfileJson.preset(it.jsonObject) },
            )
        }
    }.getOrElse { emptyList() }
}

/**
 * Writes the same name, watts, marksLight and presets keys that loadSavedMaterials reads, with
 * each preset read back through ProfileJson.preset.
 */
private fun AppState.storeSavedMaterials(list: List<SavedMaterial>) {
    myMaterials = list
    val json = kotlinx.serialization.json.buildJsonArray {
        list.forEach { m ->
            add(
                kotlinx.serialization.json.buildJsonObject {
                    put("name", m.name); put("watts", m.watts); put("marksLight", m.marksLight)
                    put("presets", kotlinx.serialization.json.buildJsonArray {
                        m.presets.forEach { p ->
                            add(
                                kotlinx.serialization.json.buildJsonObject {
                                    put("material", p.material); put("mode", p.mode.raw)
                                    put("powerPercent", p.powerPercent); put("speed", p.speed); put("passes", p.passes)
                                    put("verified", p.verified)
                                    // A null lineInterval is left out instead of being written as
                                    // a JSON null.
                                    p.lineInterval?.let { put("lineInterval", it) }
                                },
                            )
                        }
                    })
                },
            )
        }
    }.toString()
    prefs.put(KEY, json)
}

// ===================== Materials =====================

/** Presets the current job's engrave-mode layers would save — one per mode in play. */
fun AppState.getSettingsToSave(): List<MaterialPreset> {
    // For each mode this takes the first enabled layer of that mode, else the first layer of that
    // mode. Modes with no layers give no preset, so a document without layers yields an empty
    // list. LINE presets never carry a lineInterval, and material stays blank for the caller to
    // fill in.
    val modes = listOf(LayerMode.FILL, LayerMode.LINE, LayerMode.IMAGE)
    return modes.mapNotNull { mode ->
        val l = document.layers.filter { it.mode == mode }.let { it.firstOrNull { x -> x.enabled } ?: it.firstOrNull() }
            ?: return@mapNotNull null
        MaterialPreset(
            material = "", mode = mode, powerPercent = l.powerPercent, speed = l.speed, passes = l.passes,
            verified = true, lineInterval = if (mode == LayerMode.LINE) null else l.lineInterval,
        )
    }
}

/** Save the current settings as a user material (pro-gated), stored for the active laser wattage. */
fun AppState.saveMyMaterial(raw: String, marksLight: Boolean) {
    // Blank names are rejected before requirePro is called, and keepMyMaterial runs only when
    // requirePro returns true.
    if (raw.isNotBlank() && requirePro("Saving your own material presets is part of VelneZo Pro.")) {
        keepMyMaterial(raw, marksLight)
    }
}

/** Save the current settings as a user material without the Pro check, stored for the active laser wattage. */
fun AppState.keepMyMaterial(raw: String, marksLight: Boolean) {
    val name = raw.trim(); if (name.isEmpty()) return
    val presets = getSettingsToSave().map { it.copy(material = name) }
    // Only an entry with the same name and the same wattage is replaced. For example, "Oak" saved
    // at 10 W and at 20 W are kept separately, and saving "Oak" at 10 W again drops only the 10 W
    // entry; the new entry goes last.
    val others = myMaterials.filterNot { it.name == name && it.watts == laserWatts }
    storeSavedMaterials(others + SavedMaterial(name, laserWatts, marksLight, presets))
    storeMaterial(name)
    log("Saved “$name” with your settings for the ${MachineProfile.moduleLabel(laserWatts)} laser.")
}

fun AppState.deleteMyMaterial(name: String) {
    // This removes only the entry for the current wattage, and the log line is written even when
    // nothing matched.
    storeSavedMaterials(myMaterials.filterNot { it.name == name && it.watts == laserWatts })
    if (material == name) storeMaterial(null)
    log("Deleted your preset “$name”.")
}

fun AppState.getMySavedMaterials(): List<SavedMaterial> = myMaterials.filter { it.watts == laserWatts }
fun AppState.getMyMaterialNames(): List<String> = getMySavedMaterials().map { it.name }
/**
 * A catalog material is dropped whenever you have saved that name, even for modes your entry
 * lacks. Saving "Oak" with only a FILL layer therefore hides the catalog's LINE preset, and
 * preset("Oak", LINE) returns null.
 */
fun AppState.getAllPresets(): List<MaterialPreset> {
    val mine = getMySavedMaterials()
    val myNames = mine.map { it.name }.toSet()
    return mine.flatMap { it.presets } + profile.materials.filter { it.material !in myNames }
}

/** The preset for a material in a mode (your saved first, then the built-in catalog). */
fun AppState.preset(material: String, mode: LayerMode): MaterialPreset? = getAllPresets().firstOrNull { it.material == material && it.mode == mode }

/** Whether a material marks light (your saved setting, else the catalog's list). */
fun AppState.isLightMarking(material: String): Boolean =
    getMySavedMaterials().firstOrNull { it.name == material }?.marksLight ?: MaterialPreset.lightMarking.contains(material)

fun AppState.isMyMaterial(name: String?): Boolean = name != null && name in getMyMaterialNames()
/**
 * Leaves out any name you have also saved at this wattage, so it is listed once, as your own.
 */
fun AppState.getBuiltInMaterialNames(): List<String> { val mine = getMyMaterialNames().toSet(); return materialNames.filter { it !in mine } }
