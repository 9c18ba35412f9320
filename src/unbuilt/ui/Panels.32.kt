/*
 * Supplies two small helpers for a panel: the body of a pack button, drawn as an icon followed by
 * a small title, and a setter that copies typed text into a rename draft the caller holds.
 */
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

/**
 * Has to be called inside a Row, because it extends RowScope. The leading space in the title is
 * the only gap between the icon and the text.
 */
@Composable
private fun RowScope.packButtonContent(title: String) {
    // No content description, because the title text beside the icon already names the button.
    Icon(imageVector = Icons.Default.GridView, contentDescription = null)
    Text(" $title", fontSize = 12.sp)
}

/**
 * Replaces the draft on every keystroke, so the draft always holds the field's whole current text
 * for the confirm button to read.
 */
private fun renameFieldDraftChanged(draft: MutableState<String>, text: String) {
    draft.value = text
}
