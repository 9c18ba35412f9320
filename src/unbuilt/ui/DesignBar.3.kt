/*
 * Draws one tool button for the design bar: a 26 dp rounded row with an icon and a label, wrapped
 * in a hover tip that shows help. Its colours show whether the tool is active and whether it can
 * be used. Clicks reach action only while enabled, and the hover pointer is added only then too.
 */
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
    // The help text is shown on hover over the whole button, whether or not it is enabled.
    Tip(help) {
        // An active tool stays accent-coloured even when disabled; only inactive disabled tools
        // fade to half alpha.
        val bg = when {
            on -> BB.accent
            enabled -> BB.panelRaised
            else -> BB.panelRaised.copy(alpha = 0.5f)
        }
        // An active tool's icon is white on the accent colour; otherwise the icon uses the
        // secondary colour.
        val ic = if (on) Color.White else BB.secondary
        // Modifier order matters here. clip comes before background so the fill is rounded.
        // Padding comes last, so it sits inside the clickable area and the whole pill responds to
        // clicks.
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
            // iconModifier is chained after the fixed 15 dp size, so it adds to that size rather
            // than replacing it.
            Icon(
                icon, contentDescription = title, tint = ic, modifier = Modifier.size(15.dp).then(iconModifier),
            )
            // The label always matches the icon's colour, and active labels are also drawn in
            // semi-bold.
            Text(
                title, color = if (on) Color.White else ic,
                fontSize = 12.sp, fontWeight = if (on) FontWeight.SemiBold else null,
            )
        }
    }
}
