package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState
import com.velnezo.desktop.STENCIL_WIDTHS
import com.velnezo.desktop.stencilMm

@Composable
private fun toolContent(enabled: Boolean, on: Boolean, action: () -> Unit, icon: ImageVector, title: String, iconModifier: Modifier) {
    val tint = when {
        // Disabled wins over on, so a disabled tool never shows the ember highlight.
        !enabled -> BB.secondary.copy(alpha = 0.4f)
        on -> BB.ember
        else -> BB.text
    }
    // The clickable is disabled rather than removed, so a disabled tool keeps its size and place
    // but ignores clicks.
    Box(
        Modifier.size(32.dp, 30.dp).clip(RoundedCornerShape(6.dp)).background(if (on) BB.ember.copy(alpha = 0.25f) else Color.Transparent).clickable(enabled = enabled, onClick = action),
        contentAlignment = Alignment.Center,
    ) {
        // The 18.dp size goes after the caller's modifier, so the icon size stays the same for
        // every tool.
        Icon(icon, title, iconModifier.size(18.dp), tint = tint)
    }
}

@Composable
private fun barButtonContent(title: String, icon: ImageVector, enabled: Boolean, iconModifier: Modifier, action: () -> Unit) {
    BarButton(title, icon, enabled, iconModifier, action)
}

@Composable
private fun stencilWidthText(state: AppState, w: Double) {
    // The four spaces stand in for the check mark so unchecked labels line up. The Double match is
    // exact, so only an entry equal to stencilWidth gets the mark.
    Text("${if (state.stencilWidth == w) "✓ " else "    "}${stencilMm(w)}", fontSize = 12.sp)
}

@Composable
private fun stencilPerHoleText(state: AppState, n: Int, label: String) {
    Text("${if (state.stencilPerHole == n) "✓ " else "    "}$label", fontSize = 12.sp)
}

// Picking an entry applies it and closes the dropdown.
@Composable
private fun ColumnScope.stencilToolsMenu(state: AppState, openDelegate: MutableState<Boolean>) {
    Text("Bridge width", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = BB.secondary, fontSize = 11.sp)
    for (w in STENCIL_WIDTHS) {
        DropdownMenuItem(
            text = { stencilWidthText(state, w) },
            onClick = { state.chooseStencilWidth(w); openDelegate.value = false },
        )
    }
    Text("Bridges per middle", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = BB.secondary, fontSize = 11.sp)
    // Only 1 and 2 are offered, so chooseStencilPerHole gets no other value from this menu.
    for ((n, label) in listOf(1 to "1 (top or bottom)", 2 to "2 (top and bottom)")) {
        DropdownMenuItem(
            text = { stencilPerHoleText(state, n, label) },
            onClick = { state.chooseStencilPerHole(n); openDelegate.value = false },
        )
    }
}
