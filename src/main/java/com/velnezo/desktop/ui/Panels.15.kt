package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState

/** Box-around button using the given margin, with a small corner-radius field. */
@Composable
private fun BoxAroundRow(state: AppState, margin: Double) {
    // Prefs are read only when this row first composes; later edits live in this state, and 3.0 is
    // used until a radius has been saved.
    var radius by remember { mutableStateOf(state.prefs.getDouble("boxCornerRadius", 3.0)) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The radius state is read at click time, so the latest edited value is used.
        OutlinedButton(onClick = { state.addBoxAround(margin, radius) }, contentPadding = compactPadding) {
            val txt = buildAnnotatedString {
                withStyle(SpanStyle(color = TurquoiseLight)) { append("BOX ") }
                append("AROUND")
            }
            Text(txt, color = Grey, fontSize = 11.sp)
        }
        NumberField("Corners mm", radius, width = 90, decimals = 1) {
            radius = it
            // Saving here lets a later fresh composition start from the edited radius instead of
            // the default.
            state.prefs.putDouble("boxCornerRadius", it)
        }
    }
}
