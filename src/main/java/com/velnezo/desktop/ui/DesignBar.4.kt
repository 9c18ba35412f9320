package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BarButton(
    title: String,
    icon: ImageVector?,
    enabled: Boolean,
    iconModifier: Modifier = Modifier,
    action: () -> Unit,
) {
    val tint = if (enabled) BB.text else BB.secondary.copy(alpha = 0.5f)
    // Clip comes before clickable so the press indication stays inside the rounded corners.
    // Padding comes after, so the padded edge is still clickable.
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, onClick = action)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // Enabled icons use BB.ember. Disabled icons take the same faded tint as the label.
            Icon(
                imageVector = icon, contentDescription = null, modifier = iconModifier.size(15.dp),
                tint = if (enabled) BB.ember else tint,
            )
        }
        // Single line with no wrapping keeps the label inside the fixed 28dp row height.
        Text(title, color = tint, fontSize = 12.sp, softWrap = false, maxLines = 1)
    }
}

/**
 * Public variant: wraps the button in a Tip showing help.
 */
@Composable
fun BarButton(title: String, icon: ImageVector, enabled: Boolean, help: String, iconModifier: Modifier = Modifier, action: () -> Unit) =
    Tip(help) { BarButton(title, icon, enabled, iconModifier, action) }

/**
 * Shorthand for an always-enabled button.
 */
@Composable
fun BarButton(title: String, icon: ImageVector, help: String, action: () -> Unit) =
    BarButton(title, icon, true, help, action = action)

@Composable
fun BarDivider() {
    Box(Modifier.width(1.dp).height(18.dp).background(BB.line))
}
