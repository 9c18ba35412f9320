package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState
import kotlinx.coroutines.delay

/**
 * Progress for an in-flight trace: genuine elapsed time plus a cancel,
 * not a fake percentage.
 *
 * Only the first job in the list renders, as a single bar. [more]
 * carries the count of the rest, so the caption can note them.
 */
@Composable
fun TraceProgress(state: AppState, modifier: Modifier = Modifier) {
    // With no jobs, nothing is rendered.
    val job = state.traceJobs.firstOrNull() ?: return
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on job.id, so when the first job changes the ticker restarts, and it stops when this
    // leaves composition.
    LaunchedEffect(job.id) {
        // A one-second tick is enough, because the caption only shows whole seconds.
        while (true) { now = System.currentTimeMillis(); delay(1000) }
    }
    // Integer seconds, clamped so a start time ahead of the clock shows 0:00 rather than a
    // negative value; 125 s renders as "2:05".
    val s = ((now - job.started) / 1000).coerceAtLeast(0L)
    // The list is non-empty here, so this is never negative.
    val more = state.traceJobs.size - 1
    Row(
        modifier.background(BB.panelRaised, RoundedCornerShape(10.dp))
            .border(1.dp, BB.ember.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Width capped; long job names are ellipsized instead of widening the bar.
        Column(
            Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Tracing ${job.name}…" + (if (more > 0) " (and $more more)" else ""),
                color = BB.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            Text(
                "%d:%02d · You can keep working. Big, busy pictures can take a few minutes.".format(s / 60, s % 60),
                color = BB.secondary, fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // No progress value is passed, so the bar is indeterminate.
            LinearProgressIndicator(
                modifier = Modifier.widthIn(min = 240.dp, max = 360.dp),
                color = BB.ember, trackColor = BB.line,
            )
        }
        // Bound once per (state, job) so unrelated recompositions reuse one
        // lambda.
        val onCancel = remember(state, job) { { state.cancelTrace(job.id) } }
        // Cancels only the job shown; the others keep running.
        TextButton(onClick = onCancel) { Text("Cancel") }
    }
}
