/*
 * Turns JSON text into a MachineProfile: decode parses the text into one object, reads each
 * required key with a non-null assertion and a typed primitive accessor, and builds each entry of
 * the materials array through preset. A missing required key throws a NullPointerException and a
 * value of the wrong type throws from its accessor; nothing here catches either.
 */
package com.velnezo.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Decodes a machine profile from JSON into a MachineProfile. */
object ProfileJson {
    private val json = Json

    fun decode(text: String): MachineProfile {
        val r = json.parseToJsonElement(text).jsonObject
        // laserWatts is the only profile-level field that may be absent, and it becomes null when
        // the key is missing or its value is not numeric.
        return MachineProfile(
            id = r["id"]!!.jsonPrimitive.content,
            displayName = r["displayName"]!!.jsonPrimitive.content,
            workWidth = r["workWidth"]!!.jsonPrimitive.double,
            workHeight = r["workHeight"]!!.jsonPrimitive.double,
            maxSpindle = r["maxSpindle"]!!.jsonPrimitive.double,
            supportsHoming = r["supportsHoming"]!!.jsonPrimitive.boolean,
            focusGapMM = r["focusGapMM"]!!.jsonPrimitive.double,
            maxFeed = r["maxFeed"]!!.jsonPrimitive.double,
            identifiers = r["identifiers"]!!.jsonArray.map { it.jsonPrimitive.content },
            materials = r["materials"]!!.jsonArray.map { preset(it.jsonObject) },
            laserWatts = r["laserWatts"]?.jsonPrimitive?.doubleOrNull,
        )
    }

    /**
     * passes falls back to 1 when the key is missing or not an integer; for example, "passes": 2.5
     * fails intOrNull and yields 1.
     */
    fun preset(o: JsonObject) = MaterialPreset(
        material = o["material"]!!.jsonPrimitive.content,
        mode = LayerMode.of(o["mode"]!!.jsonPrimitive.content),
        powerPercent = o["powerPercent"]!!.jsonPrimitive.double,
        speed = o["speed"]!!.jsonPrimitive.double,
        passes = o["passes"]?.jsonPrimitive?.intOrNull ?: 1,
        // Optional fields: `verified` defaults to false, `lineInterval` is
        // null when absent.
        verified = o["verified"]?.jsonPrimitive?.booleanOrNull ?: false,
        lineInterval = o["lineInterval"]?.jsonPrimitive?.doubleOrNull,
    )
}
