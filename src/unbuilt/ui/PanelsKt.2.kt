/*
 * Shows one layer's three flags as a row of toggles and writes each change back through
 * state.updateLayer. The card keeps no state of its own. It reads hidden, locked and isVisible
 * from the Layer passed in and sends a whole modified copy on every change.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.JobItem
import com.velnezo.core.Layer
import com.velnezo.desktop.AppState
import com.velnezo.desktop.selectedIDs
import com.velnezo.desktop.setHidden

/**
 * set sends a complete Layer. Each toggle builds it with copy from the layer this card was
 * composed with, so all other fields carry over unchanged.
 */
@Composable
private fun LayerCard(state: AppState, layer: Layer) {
    // Writes the changed layer back into the document
    fun set(l: Layer) = state.updateLayer(l)
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each toggle writes only its own field. Hidden and Visible are separate flags, and
        // neither updates the other.
        Toggle(
                label = "Hidden",
                value = layer.hidden,
                onChange = { set(layer.copy(hidden = it)) }
        )
        Toggle(
                label = "Lock",
                value = layer.locked,
                onChange = { set(layer.copy(locked = it)) }
        )
        Toggle(
                label = "Visible",
                value = layer.isVisible,
                onChange = { set(layer.copy(isVisible = it)) }
        )
    }
}
