package com.velnezo.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Detects which GRBL machine answers on a connection.
 */
object MachineDetector {
    /** Default TCP endpoints tried by [detectNetwork]: the machine's hotspot address (the
     *  velnezo.hotspot system property points it elsewhere) on ports 8080 and 23. */
    val hotspotEndpoints: List<Pair<String, Int>>
        get() = (System.getProperty("velnezo.hotspot") ?: "192.168.4.1").let { listOf(it to 8080, it to 23) }

    /** Try each candidate, return the first that answers. */
    suspend fun detect(candidates: List<() -> GrblConnection>): DetectedMachine? {
        // Candidates are factories, so a connection is created only when reached; the first that
        // probes successfully wins and later ones are never built.
        for (make in candidates) {
            val connection = make()
            probe(connection)?.let { return it }
        }
        return null
    }

    /** Runs [detect] with one TCP connection per endpoint, in order. */
    suspend fun detectNetwork(
        endpoints: List<Pair<String, Int>> = hotspotEndpoints,
    ): DetectedMachine? = detect(endpoints.map { { GrblConnection.tcp(it.first, it.second) } })

    /** Open the connection, wait for a status report, ask for the build info, then shut down.
     *  Returns null when the connection can't be opened or nothing identifies as GRBL. */
    suspend fun probe(connection: GrblConnection): DetectedMachine? {
        // open may block, so it runs on the IO dispatcher, and a thrown error becomes false.
        val opened = withContext(Dispatchers.IO) {
            runCatching { connection.open() }.isSuccess
        }
        // Shut down here too, since the finally below covers only an opened connection.
        if (!opened) { connection.shutdown(); return null }
        try {
            val answers = connection.awaitStatus(statusWaitSeconds)
            runCatching { connection.send("", timeoutSeconds = 1.0) }
            connection.forgetUnanswered()
            // Allows a second more when a status report already arrived: 4.0 vs 3.0 seconds.
            val info = runCatching { connection.buildInfo(timeoutSeconds = if (answers) 4.0 else 3.0) }
                .getOrNull()
            if (info != null && (info.contains("VER:") || info.contains("Grbl"))) {
                val match = MachineProfile.match(info)
                return DetectedMachine(
                    connection.path, info, match ?: MachineProfile.genericGRBL,
                    recognised = match != null,
                )
            }
            // Status without a version line is still a GRBL machine.
            return if (answers) DetectedMachine(connection.path, info ?: "", MachineProfile.genericGRBL, recognised = false)
            else null
        } finally {
            connection.shutdown()
        }
    }

    var statusWaitSeconds = 4.0
}
