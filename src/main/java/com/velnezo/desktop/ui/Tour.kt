package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup

import com.velnezo.desktop.AppState

/**
 * First-run guided tour: a walkthrough of the desktop app, anchored so each
 * card points at the part of the UI it describes. It is a skippable popup
 * overlay rather than a blocking one.
 */

fun AppState.startTour() {
    // Neither this nor tourStop reads "tourSeen", so the tour can be replayed after it was
    // finished.
    this.tourStop = TourStop.CONNECT
}

/** Mark the tour as seen and close any open card. */
fun AppState.endTour() {
    // Both End tour and Done come through here, so either one stops the tour reappearing on later
    // launches.
    prefs.putBoolean("tourSeen", true)
    this.tourStop = null
}

/**
 * Anchor [stop]'s tip card below [content]. The popup only renders while the
 * tour is on that stop; [content] stays in the layout so the card can anchor
 * to it.
 */
@Composable
fun tourStop(
    state: AppState,
    stop: TourStop,
    content: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        content()
        if (state.tourStop == stop) {
            // The popup hangs from an empty box at the content's bottom-left corner, so the card
            // starts below the content instead of covering it. The offset is in pixels rather
            // than dp, so the 8 px gap shrinks visually on high-density screens.
            Box(Modifier.align(Alignment.BottomStart)) {
                Popup(offset = IntOffset(0, 8)) {
                    TourCard(state, stop)
                }
            }
        }
    }
}

@Composable
fun TourCard(
    state: AppState,
    stop: TourStop,
) {
    Column(
        Modifier
            .width(320.dp)
            .background(BB.panelRaised, RoundedCornerShape(12.dp))
            .border(1.dp, BB.ember.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The counter comes from the enum's declaration order, so reordering TourStop entries
        // renumbers the cards; the third entry of five shows "3 of 5".
        Text(
            "${stop.ordinal + 1} of ${TourStop.entries.size}",
            color = BB.ember,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(stop.title, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(stop.text, fontSize = 13.sp, lineHeight = 18.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // End link is available on every stop except the last (which has
            // Done instead).
            if (stop.next != null) {
                TextButton(onClick = { state.endTour() }) { Text("End tour") }
            }
            // The weighted spacer keeps End tour at the left and pushes Previous and Next to the
            // right edge.
            Spacer(Modifier.weight(1f))
            stop.previous?.let { prev ->
                OutlinedButton(onClick = { state.tourStop = prev }) { Text("Previous") }
            }
            Spacer(Modifier.width(8.dp))
            // On the last stop this calls endTour, so Done records the tour as seen just as End
            // tour does.
            Button(
                onClick = {
                    val next = stop.next
                    if (next == null) state.endTour() else state.tourStop = next
                },
                colors = emberButtonColors(),
            ) { Text(if (stop.next == null) "Done" else "Next") }
        }
    }
}
