package com.velnezo.core

/**
 * Whether the Laser should have Z axis movement controls.
 */
enum class ZAxisMode(val label: String) {
  /**
   * Saved by name, so renaming a constant resets saved choices to AUTO.
   */
  AUTO("Automatic"),
  ON("Yes"),
  OFF("No");

  companion object {

    /** Parse a saved name, defaulting to [AUTO] for anything unrecognised. */
    fun of(name: String?) = entries.find { it.name == name } ?: AUTO
  }
}
