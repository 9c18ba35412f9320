package com.velnezo.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * One laser check-in: the firmware/settings snapshot this laser has at this event, keyed by
 * [laserKey] (firmware + the machine settings it burns at + the profile in play).
 */
class LaserReport(
  /** connected / picked / burned / burn_failed / no_answer — the moment the snapshot was taken. */
  val event: Event,
  /** The firmware identity; trimmed and capped at 300 characters. */
  firmware: String? = null,
  /** $-code → value; only keys in [SETTING_KEYS] are kept. */
  settings: Map<String, String> = emptyMap(),
  /** The profile in play, when there is one. */
  val profile: String? = null,
  /** True when the profile was picked. */
  val picked: Boolean = false,
  /** The laser power, when known. */
  val watts: Double? = null,
  /** How the laser was connected. */
  val link: String? = null,
  /** Port names; reduced to bare names. */
  ports: List<String> = emptyList(),
  /** Free-text context — an error, a burn note; capped at 200 characters. */
  detail: String? = null,
) {
  /**
   * [raw] is what json() writes as "event": constant names can change freely, but changing a raw
   * value changes the output.
   */
  enum class Event(val raw: String) {
    CONNECTED("connected"),
    /** A profile was just picked — profile set. */
    PICKED("picked"),
    BURNED("burned"),
    BURN_FAILED("burn_failed"),
    NO_ANSWER("no_answer"),
  }

  /**
   * Trimmed before capping, so surrounding whitespace never uses up the 300 characters.
   */
  val firmware: String? = firmware?.trim()?.take(300)

  /** Allow-listed to [SETTING_KEYS]. */
  val settings: Map<String, String> = settings.filterKeys { it in SETTING_KEYS }

  /** Bare names only: everything after the last '/' or '\'. */
  val ports: List<String> = ports.map { it.substringAfterLast('/').substringAfterLast('\\') }

  /**
   * Capped but not trimmed, unlike firmware.
   */
  val detail: String? = detail?.take(200)

  /**
   * Identifies the laser's state: the firmware, settings $130, $131 and $30, and the profile,
   * joined by '|'.
   */
  val laserKey: String
    get() = listOf(
      firmware.orEmpty(),
      settings["130"].orEmpty(),
      settings["131"].orEmpty(),
      settings["30"].orEmpty(),
      profile.orEmpty(),
    ).joinToString("|")

  fun json(app: String, platform: String, install: String): JsonObject =
    buildJsonObject {
      put("event", event.raw)
      put("app", app)
      put("platform", platform)
      put("install", install)
      putJsonObject("settings") { settings.forEach { (k, v) -> put(k, v) } }
      put("picked", picked)
      // Null fields are left out rather than written as JSON null. A blank firmware trims to ""
      // and is still written.
      firmware?.let { put("firmware", it) }
      profile?.let { put("profile", it) }
      watts?.let { put("watts", it) }
      link?.let { put("link", it) }
      // An empty port list leaves "ports" out entirely, unlike "settings", which is always
      // written, as {} when nothing passed the allow-list.
      if (ports.isNotEmpty()) {
        putJsonArray("ports") { ports.forEach { add(it) } }
      }
      detail?.let { put("detail", it) }
    }

  companion object {
    /** The setting keys kept in [settings]. */
    val SETTING_KEYS = listOf("22", "30", "31", "32", "110", "111", "120", "121", "130", "131")
  }
}
