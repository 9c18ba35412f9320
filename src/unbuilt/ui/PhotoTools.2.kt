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

/**
 * Tools for the photo selected on the canvas.
 */
@Composable
fun PhotoBarTools(state: AppState, item: JobItem) {
    BarButton(
        title = "Crop",
        icon = Icons.Default.Crop,
        help = "Cut the picture down to the part you want",
        action = { state.croppingPhotoID = item.id },
    )
    // A clipped photo gets an action to drop the mask. Otherwise only an icon with a tip is shown,
    // since masking needs a shape selected as well.
    if (item.clip != null) {
        BarButton(
            title = "Remove mask",
            icon = Icons.Default.RadioButtonUnchecked,
            help = "Show the whole picture again",
            action = { removeMask(state) },
        )
    } else {
        Tip("To show the picture only inside a circle, heart or text: select the picture and the shape together, then Mask to shape.") {
            Icon(
                Icons.Default.RadioButtonUnchecked,
                null,
                modifier = Modifier.size(16.dp),
                tint = Burn.colors.textSecondary,
            )
        }
    }
    BarDivider()

    val background = state.backgroundRemoved(item.id)
    // Busy whenever any background removal is running, not only for this item, so the toggle stays
    // disabled until that job clears.
    val removingBackground = state.removingBackground != null
    // The click handler reads backgroundRemoved again instead of using the captured value, so it
    // flips whatever the state is at click time rather than the value from the last recomposition.
    BarToggle(
        "Remove background", Icons.Default.PersonOutline,
        background, removingBackground,
        "Cut the subject out. Click again to bring the background back.",
    ) { state.setBackgroundRemoved(!state.backgroundRemoved(item.id)) }

    val laserReady = state.isLaserReady(item.id)
    // Like the background toggle, this is disabled while any enhancement is in progress, and the
    // handler re-reads isLaserReady at click time.
    val enhancing = state.enhancingPhoto != null
    BarToggle(
        "Laser-ready", Icons.Default.AutoFixHigh,
        laserReady, enhancing,
        "One-click cleanup: brighter shadows, less grain, full black-to-white range",
    ) { state.setLaserReady(!state.isLaserReady(item.id)) }

    // With no photo adjustments available this shows as not inverted. The toggle is never busy
    // because inverting has no background job.
    val inverted = getPhotoAdjustments(state)?.invert ?: false
    BarToggle(
        "Invert", Icons.Default.Brightness6,
        inverted, false,
        "Burn the light parts instead (slate, black tiles, anodized aluminium)",
    ) { adjustPhoto(state) { it.copy(invert = !it.invert) } }

    BarDivider()

    var adjusting by remember { mutableStateOf(false) }
    Box {
        BarButton("Adjust", Icons.Default.Tune, "Brightness, contrast, gamma and sharpen") { adjusting = true }
        DropdownMenu(expanded = adjusting, onDismissRequest = { adjusting = false }) {
            adjustMenuContent(state, this)
        }
    }

    var stylesOpen by remember { mutableStateOf(false) }
    Box {
        BarButton(
            title = "Style: ${getPhotoDither(state)?.label ?: ""}",
            icon = Icons.Default.ArrowDropDown,
            help = "How the photo becomes dots: Stucki and Jarvis for most photos, Halftone for a newspaper look, Threshold for plain black and white",
        ) { stylesOpen = true }
        DropdownMenu(expanded = stylesOpen, onDismissRequest = { stylesOpen = false }) {
            // The menu gets the open flag and a close callback, so choosing a style can dismiss
            // it.
            styleMenuContent(state, stylesOpen) { stylesOpen = false }
        }
    }

    // The icon mirrors showBurnPreview, so this plain button reads as a checkbox.
    BarButton(
        title = "Preview",
        icon = if (state.showBurnPreview) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
        help = "Show the photo as it will burn",
    ) { state.showBurnPreview = !state.showBurnPreview }

    BarDivider()

    BarButton(
        title = "Trace",
        icon = Icons.Default.Gesture,
        help = "Turn this picture into shapes you can cut and edit",
    ) { state.traceSelection(false) }
}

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
                CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(6.dp))
            } else {
                Icon(icon, null, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(title, style = Burn.typography.bodyEmphasis)
        }
    }
}
