/*
 * Stacks the notices shown under the toolbar, each read straight from AppState. A banner appears
 * while its field is non-null or its condition holds, and it goes away as soon as one of its
 * buttons clears that field. Banners fixes the order from top to bottom: alarm, error, setup
 * warnings, interrupted burn, laser choice, update, trial reminder, then the review request.
 * AddLaserBanner and UpdateBanner decide their own visibility and return early. Every notice is
 * drawn by the private Banner row: a tinted strip, a dot in the notice colour, the wrapping text,
 * and its action buttons at the end.
 */
package com.velnezo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.ui.BB
import com.velnezo.desktop.ui.compactPadding

/** The notices that sit under the toolbar while their state is set, most urgent first. */
@Composable
fun Banners(state: AppState) {
    // Every banner whose condition holds is drawn, so several can stack in this column at once.
    Column(Modifier.fillMaxWidth()) {
        // The Home button is disabled while state.homing is true, so a second home request can't
        // be sent while one is running.
        state.alarmMessage?.let { alarm ->
            // Home unlocks the machine and clears the alarm.
            Banner(alarm, BB.alarm) { TextButton(onClick = { state.home() }, enabled = !state.homing) { Text("Home") } }
        }
        // OK only sets lastError to null; the next error stored there brings the banner back with
        // the new text.
        state.lastError?.let { error ->
            Banner(error, BB.stop) { TextButton(onClick = { state.lastError = null }) { Text("OK") } }
        }
        // Each setup warning gets its own banner. A fix button appears only when problem.fix is
        // non-null, and applyFix receives the whole problem rather than the fix text.
        for (problem in state.setupWarnings) {
            Banner(problem.message, BB.ember) {
                problem.fix?.let { fix -> TextButton(onClick = { state.applyFix(problem) }) { Text("Fix it ($fix)") } }
            }
        }
        // Continue burn calls burn with continuing = true and is disabled while state.isBusy.
        // Forget it hands the record to forgetInterrupted.
        state.interrupted?.let { rec ->
            Banner(
                "\u201c${rec.name}\u201d stopped at about ${rec.percentDone}%. Leave the material where it is: " +
                    "reconnect, Home, then Continue burn.",
                BB.ember,
            ) {
                TextButton(onClick = { burn(state, continuing = true) }, enabled = !state.isBusy) { Text("Continue burn") }
                TextButton(onClick = { state.forgetInterrupted() }) { Text("Forget it") }
            }
        }
        // These two return early when they have nothing to show, so they take no space in the
        // column then.
        AddLaserBanner(state)
        UpdateBanner(state)
        state.trialReminder?.let { reminder ->
            Banner(reminder, BB.accent) { TextButton(onClick = { state.trialReminder = null }) { Text("OK") } }
        }
        // Write a review opens the URL, records the review as done in state.prefs through
        // markDone, and then clears the field. Not now only clears the field.
        state.alternativeToUrl?.let { url ->
            Banner("Enjoying VelneZo? A short review on AlternativeTo helps other laser owners find it.", BB.accent) {
                TextButton(onClick = {
                    openInBrowser(url)
                    AlternativeTo.markDone(state.prefs)
                    state.alternativeToUrl = null
                }) { Text("Write a review") }
                // A soft "later": AlternativeTo asks again after a week, at most twice.
                TextButton(onClick = { state.alternativeToUrl = null }) { Text("Not now") }
            }
        }
    }
}

/** A connected laser that wasn't recognised and has no laser chosen: pick it, or add it. */
@Composable
private fun AddLaserBanner(state: AppState) {
    // Four conditions gate this banner: connected, not recognised, no laser chosen, and not
    // dismissed. Later sets hideAddLaserBanner, and nothing in this banner sets it back.
    if (!state.isConnected || state.recognised || state.chosenLaser != null || state.hideAddLaserBanner) return
    Banner("Which laser is this? Pick it once and every material starts from its maker's settings.", BB.accent) {
        // Each candidate in looksLikeYours gets one compact button that chooses it by id. An empty
        // list leaves only the two text buttons.
        for (p in state.looksLikeYours) {
            OutlinedButton(onClick = { state.chooseLaser(p.id) }, contentPadding = compactPadding) {
                Text("Looks like yours: ${p.displayName}", fontSize = 12.sp)
            }
        }
        TextButton(onClick = { state.openAddMyLaser() }) { Text("Not on the list? Add My Laser") }
        TextButton(onClick = { state.hideAddLaserBanner = true }) { Text("Later") }
    }
}

@Composable
private fun UpdateBanner(state: AppState) {
    val u = state.updates
    // Later hides the banner for this release until the next launch.
    var later by remember { mutableStateOf<String?>(null) }
    // A download in progress replaces the offer. The progress banner is drawn and the return skips
    // the rest, and p goes straight to the indicator as its fraction.
    u.progress?.let { p ->
        Banner("Downloading the update\u2026", BB.accent) {
            LinearProgressIndicator(progress = { p }, modifier = Modifier.width(160.dp))
        }
        return
    }
    val release = u.available ?: return
    // The offer hides while the What's new dialog is open (u.showing). It also hides after Later
    // for this exact version; for example, later = "2.1" still shows a banner for release "2.2".
    if (u.showing || later == release.version) return
    Banner("VelneZo ${release.version} is available.", BB.accent) {
        TextButton(onClick = { u.showing = true }) { Text("What's new") }
        TextButton(onClick = { u.install() }) { Text("Update now") }
        TextButton(onClick = { later = release.version }) { Text("Later") }
    }
}

/** One banner line: a coloured dot, the text, and its buttons at the end. */
@Composable
private fun Banner(text: String, color: Color, buttons: @Composable RowScope.() -> Unit) {
    // The background is the notice colour at 14% opacity, so the same colour reads stronger on the
    // dot than on the strip.
    Row(
        Modifier.fillMaxWidth().background(color.copy(alpha = 0.14f)).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(color, CircleShape))
        // weight(1f) gives the text all width left after the dot and buttons, so long text wraps
        // instead of pushing the buttons off the row.
        Text(text, Modifier.weight(1f), color = BB.text, fontSize = 13.sp, lineHeight = 17.sp)
        buttons()
    }
}
