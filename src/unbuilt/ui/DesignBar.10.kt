/*
 * Holds one private composable, barButtonContent, which draws a bar button by handing its title,
 * icon, enabled flag, icon modifier and click action straight to BarButton in the same order. It
 * adds no layout, state or behaviour of its own, so anything about the button's look or clicks is
 * decided by BarButton.
 */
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
private fun barButtonContent(title: String, icon: ImageVector, enabled: Boolean, iconModifier: Modifier, action: () -> Unit) {
    BarButton(title, icon, enabled, iconModifier, action)
}
