/*
 * Prompts for a preset name and a light-aware flag, then saves the current material as a personal
 * preset through saveAsMyPreset. Both inputs are remembered without keys, so they are seeded once
 * from AppState when the dialog enters composition. Later changes to the state do not reach them
 * while it stays open. Save, Cancel and an outside dismissal all end by calling done, and only
 * Save writes anything.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import com.velnezo.desktop.AppState
import com.velnezo.desktop.deleteMyPreset
import com.velnezo.desktop.isMyMaterial
import com.velnezo.desktop.saveAsMyPreset

/** Name prompt for saving/overwriting a personal preset. */
@Composable
fun SaveMyPresetDialog(state: AppState, done: () -> Unit) {
    // Pre-fill with the selected material's name when it is a personal preset.
    var name by remember { mutableStateOf(state.material?.takeIf { isMyMaterial(state, it) } ?: "") }
    // Whether the saved preset is marked light-aware; starts from the current material's setting.
    var marksLight by remember { mutableStateOf(state.materialMarksLight) }
    // Only the trimmed name is saved, and a name that is empty or all whitespace keeps Save
    // disabled, so "  a " is saved as "a".
    val cleaned = name.trim()
    // Dismissing outside the buttons calls done directly, so the typed name and flag are dropped
    // without saving.
    AlertDialog(
        onDismissRequest = done,
        title = { Text("Save as my preset") },
        text = {
            Column {
                // The field holds the raw text; trimming happens only at save time.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    label = { Text("Name") },
                )
                Spacer(Modifier.height(10.dp))
                // The box is disabled while rightDiamond is null, but marksLight keeps its seeded
                // value and is still passed to saveAsMyPreset on Save.
                CheckboxRow(
                    checked = marksLight,
                    enabled = state.rightDiamond != null,
                    onCheckedChange = { marksLight = it },
                    label = "Marks it light-aware",
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = cleaned.isNotEmpty(),
                onClick = {
                    saveAsMyPreset(state, cleaned, asMark = marksLight)
                    done()
                },
            ) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = done) { Text("Cancel") }
        },
    )
}
