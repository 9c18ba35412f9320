package com.velnezo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnezo.core.GCodeGenerator
import com.velnezo.core.GrblConnection
import com.velnezo.core.JobResume
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppState {
    private val scope = CoroutineScope(Dispatchers.Default)

    private var connection: GrblConnection? = null
    private var jobTask: Job? = null

    /** Everything the laser has actually done. Powers Continue. See [JobJournal]. */
    private val journal = JobJournal()

    /** The unfinished burn that Continue can pick up, or null if there is none. */
    var interrupted: JobJournal.Record? by mutableStateOf(null)
        private set

    var checklistContinues: Boolean by mutableStateOf(false)

    /** Trace the outline of the job with the laser off, or faintly on when [faint] is set. */
    fun frame(faint: Boolean = false) {
        val conn = connection ?: run { showNotConnectedAlert = true; return }
        // On failure the check is given a retry that reopens faint framing, and this call stops.
        if (faint && !infraredCheck { frame(true) }) return
        if (needsHome) {
            scope.launch {
                log("Homing first, so the frame shows the right place\u2026")
                // Framing runs again only if homing succeeded.
                if (homeAndWait(false)) frame(faint)
            }
            return
        }
        if (isBusy) return
        val gen = generator()
        // Only the first validation problem is reported.
        gen.validate(jobDocument).firstOrNull()?.let {
            lastError = it.description
            return
        }
        jobState = JobState.Framing
        jobTask = scope.launch {
            var doc = jobDocument
            var sx = 0.0
            var sy = 0.0
            val all = designBounds
            // Shift the design by the aim offset, kept within the work area.
            if (!faint && all != null && (abs(aimOffset.first) >= 0.25 || abs(aimOffset.second) >= 0.25)) {
                // The design moves opposite to the aim offset, limited so its bounds stay inside
                // the work area. With minX 5 and an X offset of 10, sx is clamped to -5. Offsets
                // under 0.25 on both axes leave the design unshifted.
                sx = clamp(-aimOffset.first, -all.minX, profile.workWidth - all.maxX)
                sy = clamp(-aimOffset.second, -all.minY, profile.workHeight - all.maxY)
                doc = doc.copy(items = doc.items.map { it.copy(x = it.x + sx, y = it.y + sy) })
            }
            // Park the head over the middle of the burn box afterwards.
            val park = burnBox?.let {
                // Locale.ROOT keeps a dot as the decimal separator, so G-code stays valid in any
                // locale.
                String.format(Locale.ROOT, "G0 X%.2f Y%.2f", it.midX + sx, it.midY + sy)
            } ?: "G0 X0 Y0"
            runCatching {
                conn.stream(
                    gen.frame(doc, if (faint) faintPower else null, frameSpeed.takeIf { it > 0.0 }) + park,
                )
            }.exceptionOrNull()?.let { lastError = it.message }
            // Reached after a failed stream too, so the state never stays at Framing.
            jobState = JobState.Idle
        }
    }

    /** Carry on the interrupted burn from where it genuinely stopped. */
    fun continueInterrupted() {
        // The checklist flag is cleared before any early return.
        checklistContinues = false
        val rec = interrupted ?: return
        val conn = connection ?: run { showNotConnectedAlert = true; return }
        if (isBusy) return

        // After a power cut the laser may not know where it is, so it must be homed
        // before the burn is picked up again.
        if (profile.supportsHoming && !homedThisSession) {
            lastError = "Home the laser first, so the burn picks up exactly where it stopped."
            return
        }

        // Any exception while planning is treated the same as having no plan.
        val plan = runCatching {
            JobResume.plan(journal.lines(), rec.confirmed, rec.lastX, rec.lastY)
        }.getOrNull()
        if (plan == null) {
            lastError = "This burn can't be continued. Start it again from the beginning."
            // A burn that cannot be planned is discarded so Continue stops offering it.
            forgetInterrupted()
            return
        }

        // Cutting at " (continued" stops suffixes piling up, so "Sign (continued from 40%)"
        // becomes "Sign (continued from 70%)".
        val name = rec.name.substringBefore(" (continued") +
            " (continued from ${(plan.fractionDone * 100).toInt()}%)"
        log(
            "Continuing ${rec.name} from ${(plan.fractionDone * 100).toInt()}% " +
                "(line ${plan.fromIndex}). A few millimetres may burn twice; that's on purpose, so there's no gap.",
        )
        // Time only what is actually left.
        runLines(conn, plan.lines, name, false, jobEstimate * (1.0 - plan.fractionDone))
    }

    /** Throw the interrupted-burn record away. */
    fun forgetInterrupted() {
        journal.clear()
        interrupted = null
    }

    fun startJob(laserOff: Boolean = false) {
        val conn = connection ?: run { showNotConnectedAlert = true; return }
        if (isBusy) return
        if (!laserOff && needsProToBurn &&
            !requirePro("Burning photos is part of VelneZo Pro. You can still preview them free."))
            return
        // The retry calls startJob with its default, which always means a real burn.
        if (!laserOff && !infraredCheck { startJob() }) return
        val generator = generator()
        val job = try {
            generator.generate(jobDocument)
        } catch (e: Throwable) {
            lastError = e.message
            return
        }
        val lines = if (laserOff) GCodeGenerator.laserOff(job.lines) else job.lines
        val label = if (laserOff) "Test run (laser off)" else "Job"
        for (w in generator.warnings(jobDocument)) log("Note: $w")

        // A new burn replaces any interrupted one.
        if (!laserOff && interrupted != null) forgetInterrupted()

        // A laser-off rehearsal keeps its own label rather than the file's name.
        runLines(conn, lines, if (laserOff) label else (file?.nameWithoutExtension ?: label), laserOff, job.estimatedSeconds)
    }
}
