package com.velnezo.desktop

import com.velnezo.core.JobResume
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File

/**
 * Survives app quit. Keeps the in-flight job's exact G-code on disk plus
 * how far the machine confirmed, so relaunching the app can resume mid-job
 * instead of losing it. State writes are best-effort; a failed write is ignored.
 */
@Suppress("TooGenericExceptionCaught") // journaling is strictly best-effort; never break the app
class JobJournal(private val dir: File = defaultDir()) {
    private val gcode = File(dir, "job.gcode")
    private val state = File(dir, "state.json")
    private var current: Record? = null

    /**
     * percentDone is capped at 99, so 200 of 200 confirmed still shows 99, and 50 of 200 shows 25.
     */
    data class Record(
        val name: String,
        val total: Int,
        val confirmed: Int,
        val lastX: Double?,
        val lastY: Double?,
        val at: Long,
    ) {
        /** Confirmed fraction as a percentage, capped at 99. */
        val percentDone: Int
            get() = if (total == 0) 0 else (confirmed * 100 / total).coerceIn(0, 99)
    }

    /** Start journaling a job; writes the .gcode immediately. */
    fun begin(name: String, lines: List<String>): Record {
        dir.mkdirs()
        gcode.writeText(lines.joinToString("\n"))
        // Total counts the entries JobResume.commands returns, not raw lines, so confirmed is
        // measured against that count.
        val rec = Record(name, JobResume.commands(lines).size, 0, null, null, System.currentTimeMillis())
        save(rec)
        return rec
    }

    /** Update confirmed progress and the last known position; keeps the old values where none are given. */
    fun update(confirmed: Int, x: Double?, y: Double?) {
        // Does nothing until begin or a successful load has set a record.
        val c = current ?: return
        save(
            c.copy(
                confirmed = maxOf(c.confirmed, confirmed),
                lastX = x ?: c.lastX,
                lastY = y ?: c.lastY,
                at = System.currentTimeMillis(),
            ),
        )
    }

    /** The interrupted job, or null if none (or if its gcode is missing). */
    fun load(): Record? {
        current?.let { return it }
        return runCatching {
            val o = Json.parseToJsonElement(state.readText()).jsonObject
            Record(
                name = o["name"]!!.jsonPrimitive.content,
                total = o["total"]!!.jsonPrimitive.intOrNull!!,
                confirmed = o["confirmed"]!!.jsonPrimitive.intOrNull!!,
                lastX = o["lastX"]?.jsonPrimitive?.doubleOrNull,
                lastY = o["lastY"]?.jsonPrimitive?.doubleOrNull,
                at = o["at"]?.jsonPrimitive?.longOrNull ?: 0L,
            )
        }.getOrNull()?.takeIf { gcode.exists() }.also { current = it }
    }

    /** The saved G-code lines, for re-sending on resume. */
    fun lines(): List<String> = gcode.readLines()

    fun clear() {
        current = null
        state.delete()
        gcode.delete()
    }

    private fun save(r: Record) {
        // The in-memory record is updated before the disk write, so it stays current even when the
        // write fails.
        current = r
        val json = buildJsonObject {
            put("name", r.name)
            put("total", r.total)
            put("confirmed", r.confirmed)
            r.lastX?.let { put("lastX", it) }
            r.lastY?.let { put("lastY", it) }
            put("at", r.at)
        }.toString()
        val tmp = File(dir, "state.json.tmp")
        runCatching {
            tmp.writeText(json)
            // A rename can fail when the target already exists, so the old state.json is deleted
            // and the rename tried once more. Writing to a temp file first means a crash mid-write
            // never leaves a half-written state.json.
            if (!tmp.renameTo(state)) {
                state.delete()
                tmp.renameTo(state)
            }
        }
    }

    companion object {
        fun defaultDir(): File {
            // The system property overrides the per-OS location.
            System.getProperty("velnezo.journalDir")?.let { return File(it) }
            val os = System.getProperty("os.name") ?: ""
            val base = when {
                os.startsWith("Windows") -> System.getenv("LOCALAPPDATA")?.let(::File)
                    ?: File(System.getProperty("user.home"), "AppData/Local")
                os.startsWith("Mac") -> File(System.getProperty("user.home"), "Library/Application Support")
                else -> File(System.getProperty("user.home"), ".local/share")
            }
            return File(base, "VelneZo/interrupted-burn")
        }
    }
}
