package com.velnezo.desktop

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/* ─────────────────────────────────────────────────────────────────────────
 *  Requests to the laser's HTTP interface at [LaserCheck.base].
 * ───────────────────────────────────────────────────────────────────────── */

class LaserCheck {
    companion object {
        val base = "http://192.168.4.1"
    }

    /** GET `path` on the laser and parse the reply as a JSON object. */
    private suspend fun get(path: String): JsonObject = withContext(Dispatchers.IO) {
        val c = (URI("${LaserCheck.base}/$path").toURL().openConnection() as HttpURLConnection).apply {
            // Unlike post, errors from connecting, reading or parsing here reach the caller
            // unchanged.
            connectTimeout = 15000; readTimeout = 15000; useCaches = false
        }
        val text = c.inputStream.bufferedReader().readText()
        Json.parseToJsonElement(text).jsonObject
    }

    /** POSTs `body` to the laser; HTTP error replies are read from the error stream.
     *  Failures surface as user-readable messages (the underlying exception is never shown). */
    private suspend fun post(path: String, timeout: Int, body: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        val text = try {
            val c = (URI("${LaserCheck.base}/$path").toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                // The timeout is in milliseconds and applies to connect and read separately, so a
                // call can take up to about twice its value.
                connectTimeout = timeout; readTimeout = timeout
                setRequestProperty("Content-Type", "application/json")
            }
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            // A status of 400 or above is read from the error stream, so the laser's JSON error
            // body is still parsed and returned.
            val s = if (c.responseCode < 400) c.inputStream else c.errorStream
            // If there is no error stream, the exception from this line is caught below and shown
            // as the same connection message.
            s!!.bufferedReader().readText()
        } catch (_: Exception) {
            // Present a user-readable message instead of the underlying exception.
            throw Exception("Couldn’t reach Etchworks. If you’re on the laser’s Wi-Fi, switch to your normal Wi-Fi (or plug the laser in by USB) and try again.")
        }
        // A reply that is not a JSON object gets a different message than a failed connection.
        runCatching { Json.parseToJsonElement(text).jsonObject }
            .getOrElse { throw Exception("Something went wrong on our side. Please try again in a minute.") }
    }
}

// ---- minimal JSON helpers ---------------------------------------------------
private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
/**
 * doubleOrNull parses the primitive's content, so a quoted "3.5" also yields 3.5.
 */
private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
/**
 * A null becomes an explicit JSON null, so the key stays in the object.
 */
fun jsonNum(v: Double?): JsonElement = if (v != null) JsonPrimitive(v) else JsonNull
// jsonOf turns a Map<String,String> into a JsonObject of string values.
fun jsonOf(map: Map<String, String>): JsonObject = JsonObject(map.mapValues { JsonPrimitive(it.value) })
