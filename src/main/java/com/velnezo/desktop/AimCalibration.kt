/*
 * Calibrates the gap between where the operator aims the head by eye and where the beam actually
 * lands. burnAimMark sends a short G-code program that burns a cross and records its centre in
 * aimMarkAt. The operator then jogs the head in AimCalibrationDialog until it looks centred over
 * the cross. finishAim stores the cross-minus-head difference through setAimOffset and clears
 * aimMarkAt. aimDescription turns the stored offset into a sentence. The order is enforced:
 * finishAim returns early without a recorded cross, and its button stays disabled until one
 * exists.
 */
package com.velnezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.ui.BB
import com.velnezo.desktop.ui.emberButtonColors
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Laser ↔ center alignment.
 *
 * The operator burns a small cross, jogs the head until it looks centred over it, and the gap between the cross and
 * the head position is stored as the aim offset (see AppState.aimOffset).
 */

fun AppState.burnAimMark() {
    // Formatting with Locale.ROOT always gives a dot decimal separator, so a comma locale cannot
    // turn a coordinate into something like X1,50 in the G-code.
    fun fmt(v: Double) = "%.2f".format(Locale.ROOT, v)

    // Returns silently when there is no status yet, a job is running, or the laser is
    // disconnected.
    val s = status ?: return
    if (isBusy || !isConnected) return
    // Continues only when infraredCheck returns true; the check is handed burnAimMark itself as
    // its callback.
    if (!infraredCheck { burnAimMark() }) return

    // Keep the whole 6 mm cross on the sheet.
    val x = s.machineX.coerceIn(3.0, profile.workWidth - 3.0)
    // Clamping keeps each 3 mm arm on the work area; with the head at X 1.2 the cross is centred
    // at X 3.0 and spans X 0 to 6. The clamped x and y, not the raw head position, become
    // aimMarkAt, so finishAim measures from the cross that was actually burned.
    val y = s.machineY.coerceIn(3.0, profile.workHeight - 3.0)
    // Burn power is 30% of the profile's maximum spindle value, rounded; a maxSpindle of 1000
    // gives S300.
    val power = (0.3 * profile.maxSpindle).roundToInt()
    // Two 6 mm strokes crossing at the head position, then back to the centre with the laser off.
    val program =
        listOf(
            "G21",
            "G90",
            "M5 S0",
            "G0 X${fmt(x - 3)} Y${fmt(y)}",
            "M4 S0",
            "G1 X${fmt(x + 3)} F1000 S$power",
            "G0 X${fmt(x)} Y${fmt(y - 3)}",
            "G1 Y${fmt(y + 3)} S$power",
            "M5 S0",
            "G0 X${fmt(x)} Y${fmt(y)}",
        )
    // aimMarkAt and the log line are set inside the block given to runAimJob rather than before
    // the call.
    runAimJob(program) {
        aimMarkAt = x to y
        log("Burned the aiming cross at X %.1f Y %.1f. Now move the head to where you'd aim at it.".format(Locale.ROOT, x, y))
    }
}

/** The cross was burned at [aimMarkAt]; the head now sits where the operator aims at it. The gap is the correction. */
fun AppState.finishAim() {
    // Either missing value ends the call early and nothing is saved.
    val (mx, my) = aimMarkAt ?: return
    val s = status ?: return
    // The offset is cross minus head: a cross at X 100 with the head aimed at X 98.5 stores dx =
    // +1.5, which aimDescription reports as 1.5 mm right.
    setAimOffset(mx - s.machineX, my - s.machineY)
    // Clearing the mark disables the dialog's use-this button and hides the moved-distance text
    // until another cross is burned.
    aimMarkAt = null
    log("Saved: $aimDescription Center design here now corrects for it.")
}

val AppState.aimDescription: String
    get() {
        val (dx, dy) = aimOffset
        // Each axis below 0.25 mm is treated as no offset, both here and when building the parts
        // below; (0.1, -0.8) reads "0.8 mm toward the front".
        if (abs(dx) < 0.25 && abs(dy) < 0.25) return "The beam lands right where you aim."
        val axes =
            buildList {
                if (abs(dx) >= 0.25) add("%.1f mm %s".format(Locale.ROOT, abs(dx), if (dx > 0) "right" else "left"))
                if (abs(dy) >= 0.25) add("%.1f mm %s".format(Locale.ROOT, abs(dy), if (dy > 0) "toward the back" else "toward the front"))
            }
        return "The beam lands ${axes.joinToString(" and ")} of where you aim."
    }

@Composable
fun AimCalibrationDialog(state: AppState) {
    // Jog step in mm, picked from fixed sizes; every move is a deliberate click.
    var step by remember { mutableStateOf(1.0) }
    // The burn starts only from the confirmation dialog this flag opens, never directly from the
    // first button.
    var confirming by remember { mutableStateOf(false) }

    // Burning requires a connection and homing in this session; the jog keys use their own enable
    // rule in JogKey.
    val ready = state.isConnected && state.homedThisSession

    // One cancel handler is shared by dismissing the dialog and its Cancel button.
    val cancel = AimCalibrationCancel(state)

    AlertDialog(
        onDismissRequest = cancel,
        title = { Text("Lining up the laser with the design centre") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "The beam rarely comes out exactly where you'd aim the head by eye, so a design centred by eye can burn a few millimetres off. Do this once and Center design here puts the burn where you aim.",
                    color = BB.secondary,
                    fontSize = 13.sp,
                )
                if (!ready) {
                    Text("Connect the laser and press Home first.", color = BB.ember, fontSize = 13.sp)
                }

                Text("1. Put a scrap of wood or cardboard under the head. Safety glasses on.", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = { confirming = true }, enabled = ready && !state.isBusy, colors = emberButtonColors()) {
                        Text("Burn a 6 mm cross here")
                    }
                    state.aimMarkAt?.let { Text("   ✓ Cross burned.", color = BB.good, fontSize = 13.sp) }
                }

                Text("2. Move the head until it looks centred over the cross, the way you'd line it up over a slate.", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        // Up jogs +Y and right jogs +X, matching aimDescription, where positive dy
                        // means toward the back and positive dx means right.
                        JogKey(Icons.Default.KeyboardArrowUp, state) { state.jog(0.0, step) }
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            JogKey(Icons.Default.KeyboardArrowLeft, state) { state.jog(-step, 0.0) }
                            Spacer(Modifier.width(36.dp))
                            JogKey(Icons.Default.KeyboardArrowRight, state) { state.jog(step, 0.0) }
                        }
                        JogKey(Icons.Default.KeyboardArrowDown, state) { state.jog(0.0, -step) }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SingleChoiceSegmentedButtonRow {
                            // The step choices are 0.5, 1 and 5 mm; the label prints 0.5 as a
                            // decimal and whole steps without a trailing .0.
                            listOf(0.5, 1.0, 5.0).forEachIndexed { i, s ->
                                SegmentedButton(
                                    selected = step == s,
                                    onClick = { step = s },
                                    shape = SegmentedButtonDefaults.itemShape(i, 3),
                                    icon = {},
                                    label = { Text("${if (s == 0.5) "0.5" else s.toInt()} mm", fontSize = 12.sp) },
                                )
                            }
                        }
                        val m = state.aimMarkAt
                        val s = state.status
                        if (m != null && s != null) {
                            // Shows head minus cross, the opposite sign of the offset finishAim
                            // will store from the same position.
                            Text(
                                "Moved %.1f mm left/right, %.1f mm back/front from the cross".format(Locale.ROOT, s.machineX - m.first, s.machineY - m.second),
                                color = BB.secondary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                // Enabled only while a cross is recorded and no job is running.
                Button(
                    onClick = { state.finishAim() },
                    enabled = state.aimMarkAt != null && !state.isBusy,
                    colors = emberButtonColors(),
                ) { Text("Measurement centred: use this") }

                // Shows the offset currently stored, so it changes right after finishAim or
                // resetAim.
                Text(state.aimDescription, fontSize = 13.sp)
                // Delegates to resetAim; this button has no enable condition, unlike the burn and
                // use-this buttons.
                TextButton(onClick = { state.resetAim() }) { Text("Clear the offset (the beam lands where aimed)") }
            }
        },
        confirmButton = { Button(onClick = { state.showAimCalibration = false }, colors = emberButtonColors()) { Text("Close") } },
        dismissButton = { TextButton(onClick = cancel) { Text("Cancel") } },
    )

    // Both of this dialog's buttons and its dismissal reset confirming first, so it closes whether
    // or not the burn starts; burnAimMark still re-checks busy and connection.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("Burn an aiming cross?") },
            text = {
                Text(
                    "This fires the laser at the current head position. Make sure a scrap of wood or cardboard is under the head and that safety glasses are on.",
                )
            },
            confirmButton = { Button(onClick = { confirming = false; state.burnAimMark() }, colors = emberButtonColors()) { Text("Burn") } },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun JogKey(icon: ImageVector, state: AppState, action: () -> Unit) {
    // Jog keys need only a connection and an idle machine; the padding is zero so the icon fits
    // inside the 40 dp square.
    OutlinedButton(onClick = action, modifier = Modifier.size(40.dp), enabled = state.isConnected && !state.isBusy, contentPadding = PaddingValues(0.dp)) {
        Icon(icon, null)
    }
}
