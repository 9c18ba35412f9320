/*
 * Checks a server for a newer Windows release, remembers the result in preferences, and can
 * download and launch the installer. Compose state fields carry results to the UI, while network
 * and file work runs on the IO dispatcher inside coroutines started on the supplied scope.
 * checkOnLaunch either reuses the remembered release or calls check, which calls fetch. install
 * needs a release in available, then calls download, starts the file and exits the process.
 */
package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.prefs.Preferences
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Keeps the app current. Compares the installed version (jpackage hands it over) against the
 * newest Windows release on the server, remembers the answer between launches, and can download
 * and start the installer.
 */
class Updates(
    private val prefs: Preferences,
    private val scope: CoroutineScope,
    val current: String? = System.getProperty("jpackage.app-version"),
) {
    // The server can be overridden with the velnezo.apiBase system property.
    private val base = System.getProperty("velnezo.apiBase") ?: "https://download-site.example"

    /**
     * notes is empty when the server sends none.
     */
    data class Release(val version: String, val url: String, val notes: List<String>)

    /**
     * Starts from the stored choice, defaulting to on; autoCheck keeps the field and the
     * preference in step.
     */
    var automatic by mutableStateOf(prefs.getBoolean("autoUpdate", true))
        private set
    var available by mutableStateOf<Release?>(null)
        private set
    /**
     * Public setter so the UI can dismiss it.
     */
    var showing by mutableStateOf(false) // set when a user-requested check finds an update
    var message by mutableStateOf<String?>(null) // shown after a user-requested check or a failed install
    var progress by mutableStateOf<Float?>(null) // 0..1 while downloading, null when idle
        private set
    var checking by mutableStateOf(false)
        private set

    fun autoCheck(on: Boolean) {
        automatic = on
        prefs.putBoolean("autoUpdate", on)
    }

    /** Fetches only when the last check is at least 20 hours old; otherwise reuses the remembered release. */
    fun checkOnLaunch() {
        // Without an installed version nothing can be compared, so launch checks are skipped.
        if (!automatic || current == null) return
        val last = prefs.getLong("lastUpdateCheck", 0L)
        // 72,000,000 ms is 20 hours; a check 19 hours ago reuses the stored release, one 21 hours
        // ago fetches again.
        if (System.currentTimeMillis() - last < 72_000_000L) {
            // Already know recently — surface a remembered, still-newer release without fetching.
            available =
                prefs.get("availableUpdate", null)?.let(::decode)?.takeIf { isNewer(it.version) }
        } else {
            // Passes false so success only updates available and failure stays silent.
            check(userAsked = false)
        }
    }

    fun check(userAsked: Boolean) {
        // Ignores repeat calls while a fetch is in flight, since checking is cleared only after it
        // completes.
        if (checking) return
        checking = true
        scope.launch {
            val result = runCatching { fetch() }
            checking = false
            // The timestamp is written after failures too, so a failed launch check also waits 20
            // hours before the next fetch.
            prefs.putLong("lastUpdateCheck", System.currentTimeMillis())
            result
                .onSuccess { found ->
                    available = found?.takeIf { current == null || isNewer(it.version) }
                    // Writing an empty string replaces any remembered release, and decode turns
                    // text it cannot parse into null.
                    prefs.put("availableUpdate", available?.let(::encode) ?: "")
                    when {
                        !userAsked -> Unit
                        available != null -> showing = true
                        else -> message = "You have the latest version${current?.let { " ($it)" } ?: ""}."
                    }
                }
                .onFailure {
                    if (userAsked) message = "Couldn't check for updates. Check your internet connection and try again."
                }
        }
    }

    /** Downloads the installer, starts it and quits so it can replace the install. */
    fun install() {
        val release = available ?: return
        // A non-null progress means a download is already running.
        if (progress != null) return
        progress = 0f
        scope.launch {
            val installer = runCatching { download(release) }
                .getOrElse {
                    progress = null
                    message = "The update didn't download. Try again, or get it from download-site.example."
                    // Failures include the path check and the length check in download.
                    return@launch
                }
            // Start the installer through the shell, then quit so it can replace the files.
            // If it won't start, say where the download landed.
            val started = runCatching {
                // The empty quoted argument fills start's window-title slot, so the installer path
                // is not taken as the title.
                ProcessBuilder("cmd", "/c", "start", "\"\"", installer.absolutePath).start()
            }
            // Exits only once the process has launched; what the installer does afterwards is not
            // observed.
            if (started.isSuccess) exitProcess(0)
            progress = null
            message = "The update downloaded but didn't start. Open ${installer.absolutePath}, or get it from download-site.example."
        }
    }

    /**
     * Streams the installer into the temp directory and returns it, checking it arrived whole
     * when the server reports a length.
     */
    suspend fun download(r: Release): File = withContext(Dispatchers.IO) {
        val dir = File(System.getProperty("java.io.tmpdir"))
        val installer = File(dir, "VelneZo-Setup-${r.version}.exe")
        // Rejects versions whose file name would resolve outside the temp directory, such as one
        // containing "../".
        if (installer.canonicalFile.parentFile != dir.canonicalFile) error("invalid version: ${r.version}")
        val connection = URI(r.url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // This is -1 when the server sends no length, so progress stays at 0 and the final size
        // check is skipped.
        val total = connection.contentLengthLong
        connection.inputStream.use { input ->
            installer.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var written = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    written += read
                    // Compose state is updated on Main; with total 10,000,000 and 2,500,000 bytes
                    // written, progress is 0.25.
                    if (total > 0) withContext(Dispatchers.Main) { progress = written.toFloat() / total }
                }
            }
        }
        // Runs after both streams are closed, so the file length reflects every written byte.
        if (total > 0 && installer.length() != total) error("download incomplete")
        installer
    }

    private suspend fun fetch(): Release? = withContext(Dispatchers.IO) {
        val connection = URI("$base/api/latest").toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        (Json.parseToJsonElement(body).jsonObject["windows"] as? JsonObject)?.let(::release)
    }

    /**
     * Also used by decode, so stored and fetched releases share the same required keys.
     */
    private fun release(windows: JsonObject) = Release(
        version = windows["version"]!!.jsonPrimitive.content,
        url = windows["url"]!!.jsonPrimitive.content,
        notes = windows["notes"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
    )

    private fun isNewer(version: String): Boolean =
        current != null && compareVersions(version, current) > 0

    /**
     * Writes the same keys that release reads, so decode can rebuild the stored value.
     */
    private fun encode(r: Release) = buildJsonObject {
        put("version", JsonPrimitive(r.version))
        put("url", JsonPrimitive(r.url))
        put("notes", JsonArray(r.notes.map { JsonPrimitive(it) }))
    }.toString()

    private fun decode(raw: String): Release? = runCatching { release(Json.parseToJsonElement(raw).jsonObject) }.getOrNull()

    companion object {
        // Compares dotted versions numerically, so 0.10.0 is newer than 0.9.0.
        fun compareVersions(a: String, b: String): Int {
            // Segments that are not numbers count as 0, so "1.2-beta" reads as [1, 0] and is older
            // than "1.2".
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            // Missing trailing segments count as 0, so "1.2" and "1.2.0" compare equal.
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (d != 0) return d
            }
            return 0
        }
    }
}
