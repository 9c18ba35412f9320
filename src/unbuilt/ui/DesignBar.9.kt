package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.HighlightAlt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState
import com.velnezo.desktop.getCanStencil
import com.velnezo.desktop.stencilMm
import com.velnezo.desktop.stencilSelection

@Composable
private fun StencilTools(state: AppState) {
    // One-tap stencil: bridges the enclosed counters (middles) for cutting a stencil out.
    BarButton("Stencil", Icons.Default.HighlightAlt,
        enabled = getCanStencil(state),
        help = "Make it a stencil: the middles of letters like O, A, B and 8 get bridges so they stay put when it's cut out") {
        stencilSelection(state)
    }
    // Settings: bridge width and how many bridges per enclosed middle.
    var open by remember { mutableStateOf(false) }
    // The Box gives the DropdownMenu an anchor, so the menu opens at the settings button rather
    // than elsewhere in the bar.
    Box {
        // The label always shows the current width and per-middle count, so the settings are
        // visible without opening the menu.
        BarButton("${stencilMm(state.stencilWidth)} × ${state.stencilPerHole}", Icons.Default.ArrowDropDown,
            enabled = true,
            help = "Stencil bridges: how wide, and how many for each middle") { open = true }
        // Clicking outside or pressing back only requests dismissal; resetting open here is what
        // actually closes the menu.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            stencilMenuContent(state, open)
        }
    }
}

@Composable
private fun tipLabel(hint: String) {
    // Background comes before padding, so the rounded panel fills the padded area around the text.
    Text(
        hint,
        modifier = Modifier
            .background(BB.panelRaised, RoundedCornerShape(6.dp))
            .padding(8.dp),
        color = BB.text,
        fontSize = 12.sp,
    )
}
