/*
 * Draws the machine section: a jog pad with a step selector, optional Z focus controls, a position
 * and state readout, burn progress and a scrolling console. All machine data is read from the
 * shared AppState (connection, busy flag, status, job progress, console lines), and every button
 * forwards to an AppState action such as jog, home, centerDesignOnLaser or jogZ. The only state
 * kept here is UI-only: the XY step, the Z step and the confirmation flag. These are held with
 * remember, so they reset when the panel leaves composition. Every movement button is disabled
 * unless the machine is connected and not busy.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.ZFocus
import com.velnezo.desktop.AppState
import com.velnezo.desktop.ConsoleLine
import com.velnezo.desktop.formatDuration

/**
 * The machine section: jog pad, focus controls, status/progress and console.
 */
@Composable
fun MachinePanel(state: AppState, modifier: Modifier = Modifier) {
    // XY jog distance in mm, starting at 10.0. Each arrow press passes it to state.jog as a signed
    // X or Y offset, so with 50 selected the up arrow calls jog(0.0, 50.0).
    var step by remember { mutableStateOf(10.0) }
    Row(
        modifier.background(BB.panel).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The jog pad, its step selector and the centering button are all wrapped together under
        // the JOG tour stop.
        tourStop(state, TourStop.JOG) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Jog pad: icon buttons in a D-pad layout.
            val canMove = state.isConnected && !state.isBusy
            // The D-pad is three rows: up alone, then left, home and right side by side, then down
            // alone.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Up and down move only along Y, passing +step and -step with X held at 0.0.
                Jog(Icons.Default.KeyboardArrowUp, canMove) { state.jog(0.0, step) }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Left and right move only along X, passing -step and +step with Y held at
                    // 0.0.
                    Jog(Icons.Default.KeyboardArrowLeft, canMove) { state.jog(-step, 0.0) }
                    // Home calls state.home() instead of jogging, but uses the same canMove gate
                    // as the arrows. It is the only jog button given an accessibility description.
                    Jog(Icons.Default.Home, canMove, description = "Home (find the front-left corner)") { state.home() }
                    Jog(Icons.Default.KeyboardArrowRight, canMove) { state.jog(step, 0.0) }
                }
                Jog(Icons.Default.KeyboardArrowDown, canMove) { state.jog(0.0, -step) }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SingleChoiceSegmentedButtonRow(Modifier.width(150.dp)) {
                    // The selected check compares doubles exactly. This matches because step is
                    // only ever set from these same literals, including its initial 10.0. The 3
                    // passed to itemShape must stay equal to the list length so the first and last
                    // segments get rounded ends.
                    listOf(1.0, 10.0, 50.0).forEachIndexed { i, v ->
                        SegmentedButton(
                            selected = step == v, onClick = { step = v },
                            shape = SegmentedButtonDefaults.itemShape(i, 3),
                            label = { Text("${v.toInt()}", fontSize = 11.sp) },
                        )
                    }
                }
                Caption("mm per step")
                // Centering needs a movable machine, a non-empty design and a
                // known machine position.
                val canCenter = canMove && state.document.items.isNotEmpty() && state.status != null
                OutlinedButton(
                    onClick = { state.centerDesignOnLaser() },
                    modifier = Modifier.width(170.dp),
                    enabled = canCenter,
                    contentPadding = compactPadding,
                ) { Text("Center on laser", fontSize = 11.sp) }
                // The hint appears only when disconnected. When connected but busy, the buttons
                // are disabled with no hint shown.
                if (!state.isConnected) {
                    Caption("Connect to move the laser")
                }
            }
        }
        }
        // Burn height: the Z (focus) axis.
        if (state.hasZ) ZFocusControls(state)
        // Status + progress + console.
        Column(
            Modifier.weight(1f).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With no status yet, the readout line is omitted entirely. Coordinates are shown to
            // one decimal, so 12.345 reads "12.3".
            state.status?.let { s ->
                Text(
                    "${s.stateText}  ·  X ${"%.1f".format(s.machineX)}  Y ${"%.1f".format(s.machineY)}",
                    fontSize = 14.sp, fontFamily = FontFamily.Monospace,
                )
            }
            // Progress is shown only while jobProgress is non-null. p is used as a 0 to 1
            // fraction, and the percentage truncates, so 0.999 shows "99%".
            state.jobProgress?.let { p ->
                // During a burn show elapsed time against the estimate.
                val elapsed = (System.currentTimeMillis() - (state.jobStarted ?: System.currentTimeMillis())) / 1000.0
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LinearProgressIndicator(
                        progress = { p.toFloat() }, modifier = Modifier.weight(1f), color = BB.ember,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "${(p * 100).toInt()}%  ·  ${formatDuration(elapsed)} of about ${formatDuration(state.jobEstimate)}",
                        color = BB.secondary, fontSize = 12.sp,
                    )
                }
                Text(
                    "Changes you make now apply to your next burn.",
                    color = BB.secondary, fontSize = 11.sp,
                )
            }
            // Console, kept scrolled to the newest line.
            val listState = rememberLazyListState()
            // Keyed on the newest line, so appending re-scrolls even once the count stays at the
            // scrollback cap. The isNotEmpty guard avoids scrolling to index -1.
            LaunchedEffect(state.console.lastOrNull()?.id) {
                if (state.console.isNotEmpty()) listState.scrollToItem(state.console.size - 1)
            }
            Box(
                Modifier.fillMaxSize()
                    .background(BB.background, RoundedCornerShape(6.dp))
                    .padding(8.dp),
            ) {
                LazyColumn(state = listState) {
                    // Lines are keyed by id, so ids must be unique within the list; LazyColumn
                    // rejects duplicate keys.
                    items(state.console, key = { it.id }) { line ->
                        Text(
                            line.text,
                            color = when (line.kind) {
                                // Errors use the alarm color, and commands use the secondary color
                                // with a monospace font. Every other kind uses the light text
                                // color and the default font.
                                ConsoleLine.Kind.ERROR -> BB.alarm
                                ConsoleLine.Kind.COMMAND -> BB.secondary
                                else -> BB.textLight
                            },
                            fontSize = 12.sp,
                            fontFamily = if (line.kind == ConsoleLine.Kind.COMMAND) FontFamily.Monospace else null,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }
    }
}

/** Burn-height (focus) controls: up / down and a step selector. Switching from
 *  a step below 10 mm to one of 10 mm or more asks for confirmation first. */
@Composable
private fun ZFocusControls(state: AppState) {
    // The Z step starts at ZFocus.DEFAULT_STEP and, like step above, lives only in this
    // composition.
    var zStep by remember { mutableStateOf(ZFocus.DEFAULT_STEP) }
    // While true, the confirmation dialog below is shown; the pending step itself is not stored.
    var confirmBig by remember { mutableStateOf(false) }
    val canMove = state.isConnected && !state.isBusy
    Tip(ZFocus.HELP) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Caption(ZFocus.CAPTION)
            // Raise passes +zStep to jogZ and lower passes -zStep, both gated by the same
            // connected-and-idle check as the XY pad.
            FilledTonalButton(
                onClick = { state.jogZ(zStep) },
                modifier = Modifier.width(72.dp),
                contentPadding = compactPadding,
                enabled = canMove,
            ) { Icon(Icons.Default.KeyboardArrowUp, "Raise the laser") }
            FilledTonalButton(
                onClick = { state.jogZ(-zStep) },
                modifier = Modifier.width(72.dp),
                contentPadding = compactPadding,
                enabled = canMove,
            ) { Icon(Icons.Default.KeyboardArrowDown, "Lower the laser") }
            SingleChoiceSegmentedButtonRow(Modifier.width(150.dp)) {
                // Segment shapes are sized from ZFocus.steps.size, so adding or removing a step
                // keeps the rounded ends correct.
                ZFocus.steps.forEachIndexed { i, v ->
                    SegmentedButton(
                        selected = zStep == v,
                        onClick = { // going up to 10 mm or more requires confirmation
                            if (v >= 10.0 && zStep < 10.0) confirmBig = true
                            else zStep = v
                        },
                        shape = SegmentedButtonDefaults.itemShape(i, ZFocus.steps.size),
                        label = { Text(ZFocus.stepLabel(v), fontSize = 11.sp) },
                    )
                }
            }
            Caption("mm per step")
        }
    }
    // The dialog is composed after the Tip block, not inside it, and appears whenever confirmBig
    // is true.
    if (confirmBig) {
        // Dismissing or pressing Cancel only clears the flag and keeps the previous zStep.
        // Confirming sets zStep to exactly 10.0 and closes the dialog.
        AlertDialog(
            onDismissRequest = { confirmBig = false },
            confirmButton = {
                TextButton(onClick = { zStep = 10.0; confirmBig = false }) {
                    Text("Use 10 mm")
                }
            },
            dismissButton = { TextButton(onClick = { confirmBig = false }) { Text("Cancel") } },
            title = { Text("Use a 10 mm step?") },
            text = { Text("Each press will move the laser 10 mm.") },
        )
    }
}

/**
 * Draws a fixed 36 dp tonal icon button. description defaults to null, so the arrow buttons carry
 * no accessibility label.
 */
@Composable
private fun Jog(icon: ImageVector, enabled: Boolean, description: String? = null, onClick: () -> Unit) {
    FilledTonalIconButton(onClick = onClick, modifier = Modifier.size(36.dp), enabled = enabled) {
        Icon(icon, contentDescription = description)
    }
}
