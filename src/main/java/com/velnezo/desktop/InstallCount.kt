package com.velnezo.desktop

import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.prefs.Preferences
import kotlin.concurrent.thread
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// One anonymous install ping, sent until the server accepts it once.
internal object InstallCount {
    /** Does nothing when jpackage.app-version isn't set or this install has
     *  already been counted. */
    fun sendOnce(prefs: Preferences) {
        val version = System.getProperty("jpackage.app-version") ?: return
        // The flag is set only after a 200 reply, so a failed or rejected ping retries on the next
        // launch.
        if (prefs.getBoolean("installCounted", false)) return
        // The ID is generated once and stored, so every retry sends the same install value.
        val install = prefs.get("installID", null)
            ?: UUID.randomUUID().toString().also { prefs.put("installID", it) }
        // Daemon thread, so the ping never keeps the process alive.
        thread(isDaemon = true, name = "install-count") {
            try {
                val c = URI("https://app-stats.example/api/installed").toURL()
                    .openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                // Ten-second limits keep an unresponsive server from holding the thread
                // indefinitely.
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                c.setRequestProperty("Content-Type", "application/json")
                val body = buildJsonObject {
                    put("platform", "windows")
                    put("version", version)
                    put("install", install)
                }.toString()
                c.outputStream.use { it.write(body.toByteArray()) }
                // Reading responseCode completes the request; any non-200 code leaves the flag
                // unset.
                if (c.responseCode == 200) prefs.putBoolean("installCounted", true)
                c.disconnect()
            } catch (_: Throwable) {
                // Best effort: try again next launch.
            }
        }
    }
}
