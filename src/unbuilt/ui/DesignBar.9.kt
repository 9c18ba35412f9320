/*
 * Draws the small label used inside hover tips: 12 sp text in the normal text colour on a raised
 * panel with 6 dp rounded corners and 8 dp of space around the text. It takes only the hint string
 * and keeps no state.
 */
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
