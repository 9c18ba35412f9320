package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState
import com.velnezo.desktop.isMultiSelection

/** A labelled tool button with a hover tip. */
@Composable
private fun Tool(
    title: String,
    icon: ImageVector,
    on: Boolean,
    help: String,
    enabled: Boolean = true,
    iconModifier: Modifier = Modifier,
    action: () -> Unit,
) {
    Tip(help) {
        // An active tool stays accent-coloured even when disabled; only inactive disabled tools
        // fade to half alpha.
        val bg = when {
            on -> BB.accent
            enabled -> BB.panelRaised
            else -> BB.panelRaised.copy(alpha = 0.5f)
        }
        val ic = if (on) Color.White else BB.secondary
        Row(
            modifier = Modifier
                .height(26.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(bg)
                .then(if (enabled) Modifier.hoverPointer() else Modifier)
                .clickable(enabled = enabled) { action() }
                .padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Icon(
                icon, contentDescription = title, tint = ic, modifier = Modifier.size(15.dp).then(iconModifier),
            )
            Text(
                title, color = if (on) Color.White else ic,
                fontSize = 12.sp, fontWeight = if (on) FontWeight.SemiBold else null,
            )
        }
    }
}

/** The bar of editing controls for the current tool or selection. */
@Composable
fun DesignBar(state: AppState, floating: Boolean = false) {
    val shape = RoundedCornerShape(if (floating) 8.dp else 0.dp)
    // A floating bar gets a shadowed, bordered panel; a docked one a flat background.
    val look = if (floating) {
        // The shadow is drawn before the clip, so it stays visible outside the rounded shape,
        // while the clip trims scrolled content to the corners.
        Modifier
            .shadow(
                6.dp, shape,
                ambientColor = Color.Black.copy(alpha = 0.25f),
                spotColor = Color.Black.copy(alpha = 0.25f),
            )
            .background(BB.panelRaised.copy(alpha = 0.94f), shape)
            .border(Dp.Hairline, BB.line, shape)
            .clip(shape)
    } else {
        Modifier.background(BB.panel)
    }
    // The panel look comes before horizontalScroll so its shadow and background stay put while the
    // tools scroll, and padding comes after so it scrolls with them.
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .then(look)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Reading the selection once into a local lets the null check below smart-cast it, so One
        // always receives a non-null item.
        val sel: JobItem? = state.selectedItem
        // The first matching case wins, so drawing outranks point editing, which outranks a
        // multi-selection, which outranks a single item.
        when {
            state.isDrawing -> Pen(state)
            state.editingPointsID != null -> Points(state)
            isMultiSelection(state) -> Several(state)
            sel != null -> One(state, sel)
            else -> Text(
                "Pick a tool, or click something on the bed.",
                color = BB.secondary, fontSize = 12.sp,
            )
        }
    }
}
