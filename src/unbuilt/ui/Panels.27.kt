/*
 * Handlers and small composables for the layer card. Each change handler copies the layer with one
 * field replaced, clamping numbers into range, and passes it to layerCardSet. The detail buttons
 * and the Custom label read the same preset argument. A matching detail is drawn selected, and a
 * null preset means none is, which also switches the label's color.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.Layer
import com.velnezo.desktop.AppState
import com.velnezo.desktop.getBuiltInMaterialNames
import com.velnezo.desktop.getMyMaterialNames

// ==================== Layer panel ====================

private fun layerCardVisibilityChanged(layer: Layer, state: AppState, value: Boolean) {
    // Only visible changes; every other field is carried over by copy.
    layerCardSet(state, layer.copy(visible = value))
}

private fun layerCardDraftChanged(draftState: MutableState<String>, value: String) {
    layerCardSetDraft(draftState, value)
}

/**
 * The click runs layerCardSave with the same draft and renaming holders the rename field uses.
 */
@Composable
private fun layerCardSaveButton(
    state: AppState,
    layer: Layer,
    defaultName: String,
    draftState: MutableState<String>,
    renamingState: MutableState<Boolean>,
) {
    // The draft is read from draftState when clicked, so typing doesn't rebuild this lambda.
    val save = remember(state, layer, defaultName) {
        { layerCardSave(layer, draftState, defaultName, state, renamingState) }
    }
    TextButton(onClick = save) { Text("Save") }
}

/**
 * For example, 120 is stored as 100 and -5 as 0.
 */
private fun layerCardOpacityChanged(layer: Layer, state: AppState, value: Double) {
    // Opacity is kept as a percentage from 0 to 100.
    layerCardSet(state, layer.copy(opacity = value.coerceIn(0.0, 100.0)))
}

/**
 * A value of 50 is raised to 100, and anything above maxFeed is lowered to it.
 */
private fun layerCardFeedChanged(layer: Layer, state: AppState, value: Double) {
    // The lower bound of 100 needs profile.maxFeed to be at least 100; coerceIn throws if min is
    // greater than max.
    layerCardSet(state, layer.copy(feed = value.coerceIn(100.0, state.profile.maxFeed)))
}

private fun layerCardStepsChanged(layer: Layer, state: AppState, value: Double) {
    // toInt drops the fraction before clamping, so 7.9 becomes 7 and 0.4 becomes 1.
    layerCardSet(state, layer.copy(steps = value.toInt().coerceIn(1, 20)))
}

private fun layerCardIntervalChanged(layer: Layer, detail: Layer.Detail, state: AppState) {
    // Only the detail's interval is stored on the layer; which button shows as selected depends on
    // the preset argument the caller passes back.
    layerCardSet(state, layer.copy(interval = detail.interval))
}

@Composable
private fun layerCardDetailLabel(detail: Layer.Detail) {
    // Kept on one line with visible overflow, so a long label neither wraps nor ends in an
    // ellipsis.
    Text(
        detail.label,
        fontSize = 12.sp,
        overflow = TextOverflow.Visible,
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
private fun SingleChoiceSegmentedButtonRowScope.layerCardDetailButtons(
    preset: Layer.Detail?,
    state: AppState,
    layer: Layer,
) {
    // Shapes are built for a row of three, so index 0 gets the rounded left corners and index 2
    // the rounded right ones.
    Layer.Detail.entries.forEachIndexed { index, detail ->
        val onClick = remember(state, layer, detail) { { layerCardIntervalChanged(layer, detail, state) } }
        // The empty icon slot replaces the default check mark shown on a selected button.
        SegmentedButton(
            selected = preset == detail,
            onClick = onClick,
            shape = SegmentedButtonDefaults.itemShape(index, 3),
            contentPadding = PaddingValues(horizontal = 4.dp),
            icon = {},
            label = { layerCardDetailLabel(detail) },
        )
    }
}

@Composable
private fun RowScope.layerCardCustomLabel(preset: Layer.Detail?) {
    // The color switches to BB.ember exactly when no detail button is selected, since both read
    // the same null preset.
    Text(
        "Custom",
        color = if (preset == null) BB.ember else BB.secondary,
        fontSize = 11.sp,
    )
}
