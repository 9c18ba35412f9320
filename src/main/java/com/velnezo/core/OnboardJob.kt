/*
 * Sends a job to the controller's SD card and starts it, and upload must finish before start.
 * upload posts the lines as one multipart form to the controller's HTTP server on the IO
 * dispatcher. start then sends the run command for the same file name through the GrblConnection.
 */
package com.velnezo.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A network burn runs from the laser's own SD card: the job is uploaded to the controller's web
 * server, then started with `$SD/Run`. Its progress comes back in the status report's `SD:` field.
 */
object OnboardJob {
    /** The job's name on the card; the status then reports `SD:<percent>,/sd/job.nc`. */
    const val FILE = "job.nc"

    /** The controller's web server port; the velnezo.uploadPort system property points it elsewhere. */
    private val port: Int get() = System.getProperty("velnezo.uploadPort")?.toIntOrNull() ?: 80

    /** Writes [lines] to the SD card of the laser at [host] as one multipart upload to `/upload`. */
    suspend fun upload(host: String, lines: List<String>) = withContext(Dispatchers.IO) {
        // The random suffix makes the boundary unlikely to occur in the job text.
        val boundary = "----velnezo" + UUID.randomUUID().toString().replace("-", "")
        val body = ("--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"myfile\"; filename=\"$FILE\"\r\n" +
            "Content-Type: text/plain\r\n\r\n" +
            lines.joinToString("\n") + "\n\r\n--$boundary--\r\n").toByteArray(Charsets.UTF_8)
        val c = URI("http://$host:$port/upload?path=/").toURL().openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"; c.doOutput = true
            // Connecting may take up to 10 s, and the reply may be awaited for up to two minutes.
            c.connectTimeout = 10_000; c.readTimeout = 120_000
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            c.setFixedLengthStreamingMode(body.size)
            c.outputStream.use { it.write(body) }
            // This IOException is caught just below and wrapped, so the user sees both messages.
            if (c.responseCode !in 200..299) throw IOException("The laser didn't take the job (HTTP ${c.responseCode}).")
        } catch (e: IOException) {
            throw IOException("Couldn't send the job to the laser's SD card: ${e.message}", e)
        } finally {
            // Runs on success and failure alike, releasing the connection.
            c.disconnect()
        }
    }

    /** Runs the uploaded job from the SD card; the laser answers ok once it has started it. */
    suspend fun start(conn: GrblConnection) {
        conn.send("\$SD/Run=/$FILE")
    }
}
