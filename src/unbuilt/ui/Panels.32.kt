package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.Layer
import com.velnezo.core.LayerMode
import com.velnezo.core.MachineProfile
import com.velnezo.desktop.AppState
import com.velnezo.desktop.getSettingsToSave
import com.velnezo.desktop.isMyMaterial

// Body of the save-my-preset dialog: lists the settings to keep, the name field,
// the "marks light" toggle and a hint when the name replaces or overrides a preset.
@Composable
private fun saveMyPresetContent(
    state: AppState,
    trimmed: String,
    nameState: MutableState<String>,
    marksLightState: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Keeps this design's settings for your " +
                "${MachineProfile.moduleLabel(state.laserWatts)} laser:",
            color = BB.secondary, fontSize = 13.sp,
        )
        for (p in getSettingsToSave(state)) {
            Row(verticalAlignment = Alignment.Top) {
                // This when is used as a value, so it must cover every LayerMode.
                val modeLabel = when (p.mode) {
                    LayerMode.FILL -> "Engrave"
                    LayerMode.LINE -> "Cut / score"
                    LayerMode.IMAGE -> "Photo"
                }
                // A fixed width keeps the values lined up across rows.
                Text(
                    modeLabel,
                    modifier = Modifier.width(70.dp),
                    color = BB.secondary, fontSize = 13.sp,
                )
                // Power and speed are truncated, not rounded: 45.7% at 1200.0 with 2 passes reads
                // "45% @ 1200 mm/min × 2". The pass count appears only above one, and the detail
                // label only when lineInterval is set.
                Text(
                    "${p.powerPercent.toInt()}% @ ${p.speed.toInt()} mm/min" +
                        (if (p.passes > 1) " × ${p.passes}" else "") +
                        (p.lineInterval?.let { " · ${Layer.Detail.label(it)}" } ?: ""),
                    fontSize = 13.sp,
                )
            }
        }
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Material name") },
            singleLine = true,
        )
        Toggle(
            label = "Marks light, like slate (burn photos as a negative)",
            value = marksLightState.value,
            onChange = { marksLightState.value = it },
        )
        // The user's own preset is checked first, so a name that matches both lists gets only the
        // "Replaces" hint. A name that matches neither shows no hint.
        if (isMyMaterial(state, trimmed)) {
            Caption("Replaces your preset with this name.")
        } else if (state.profile.materials.any { it.material == trimmed }) {
            Caption("Used instead of the built-in “$trimmed” settings.")
        }
    }
}

@Composable
private fun RowScope.packButtonContent(title: String) {
    // No content description, because the title text beside the icon already names the button.
    Icon(imageVector = Icons.Default.GridView, contentDescription = null)
    Text(" $title", fontSize = 12.sp)
}

private fun renameFieldDraftChanged(draft: MutableState<String>, text: String) {
    draft.value = text
}
