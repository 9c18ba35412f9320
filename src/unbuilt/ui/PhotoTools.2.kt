/*
 * Draws a labelled toggle button for a photo tool bar and passes help to Tip, which wraps the
 * button. The checked look follows on from the caller, a click only calls action, and busy
 * disables the button and swaps the icon for a spinner. Colours and typography come from Burn.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.ToggleButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.velnezo.core.JobItem
import com.velnezo.desktop.AppState

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun BarToggle(
    title: String,
    icon: ImageVector,
    on: Boolean,
    busy: Boolean,
    help: String,
    action: () -> Unit,
) {
    Tip(help) {
        // onCheckedChange ignores the new checked value, so pressing does not flip the button by
        // itself; it shows as checked only when the caller passes on = true. While busy the
        // disabled colours apply, and disabledContainerColor equals the unchecked container, so a
        // checked button loses its accentDim fill until busy clears.
        ToggleButton(
            checked = on,
            onCheckedChange = { action() },
            enabled = !busy,
            modifier = Modifier.height(34.dp),
            shapes = ToggleButtonDefaults.shapes(),
            colors = ToggleButtonDefaults.toggleButtonColors(
                containerColor = Burn.colors.bgRaised,
                contentColor = Burn.colors.textPrimary,
                checkedContainerColor = Burn.colors.accentDim,
                checkedContentColor = Burn.colors.textPrimary,
                disabledContainerColor = Burn.colors.bgRaised,
                disabledContentColor = Burn.colors.textDisabled,
            ),
            border = BorderStroke(1.dp, Burn.colors.strokeStrong),
        ) {
            // While busy, a spinner replaces the icon and the spacer stays, so the title stays in
            // about the same place.
            if (busy) {
                // The spinner is 14 dp against the icon's 15 dp, so the title moves by about 1 dp
                // between the two states.
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
            } else {
                Icon(icon, null, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
            }
            // The title uses the same style in both states; only its colour follows the enabled
            // and checked content colours set above.
            Text(title, style = Burn.typography.bodyEmphasis)
        }
    }
}
