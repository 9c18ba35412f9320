/*
 * Builds the design editor's vertical tool strip and its context bar in Compose. DesignToolStrip
 * switches between select, pen and point-editing modes and adds shapes or text through AppState.
 * DesignBar reads the same AppState on each recomposition and shows one row of controls: pen,
 * point editing, several items, one item, or a hint. Every button only calls an AppState method or
 * extension, and flags such as canWeld or canMakeCorner decide whether it is enabled, so the state
 * object holds all edits. Tool and the public BarButton overloads share the Tip wrapper for hover
 * help, and the stencil dropdown keeps its own open flag.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.AlignHorizontalCenter
import androidx.compose.material.icons.filled.AlignHorizontalLeft
import androidx.compose.material.icons.filled.AlignHorizontalRight
import androidx.compose.material.icons.filled.AlignVerticalBottom
import androidx.compose.material.icons.filled.AlignVerticalCenter
import androidx.compose.material.icons.filled.AlignVerticalTop
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.HighlightAlt
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.JoinFull
import androidx.compose.material.icons.filled.JoinInner
import androidx.compose.material.icons.filled.JoinLeft
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.PanoramaFishEye
import androidx.compose.material.icons.filled.Polyline
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.ItemContent
import com.velnezo.core.JobItem
import com.velnezo.desktop.Align
import com.velnezo.desktop.AppState
import com.velnezo.desktop.PointAction
import com.velnezo.desktop.STENCIL_WIDTHS
import com.velnezo.desktop.align
import com.velnezo.desktop.breakApartSelection
import com.velnezo.desktop.canBreakApart
import com.velnezo.desktop.canIntersect
import com.velnezo.desktop.canJoinPoints
import com.velnezo.desktop.canMakeCorner
import com.velnezo.desktop.canSimplify
import com.velnezo.desktop.canStencil
import com.velnezo.desktop.canSubtract
import com.velnezo.desktop.canWeld
import com.velnezo.desktop.intersectSelection
import com.velnezo.desktop.isMultiSelection
import com.velnezo.desktop.perform
import com.velnezo.desktop.pickedOpenPath
import com.velnezo.desktop.selectSameLayer
import com.velnezo.desktop.simplifySelection
import com.velnezo.desktop.startEditingPoints
import com.velnezo.desktop.stencilMm
import com.velnezo.desktop.stencilSelection
import com.velnezo.desktop.subtractSelection
import com.velnezo.desktop.weldSelection

// Wraps the content in a tooltip area that shows the hint.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tip(hint: String, content: @Composable () -> Unit) =
    TooltipArea(tooltip = {
        Surface(shape = RoundedCornerShape(5.dp), color = Color(0xFF15151F), elevation = 8.dp) {
            // The hint's width is capped at 260 dp, so longer help text wraps onto several lines
            // instead of making the tooltip very wide.
            Text(hint, color = Color(0xFFE6E3EE), fontSize = 12.sp,
                modifier = Modifier.widthIn(max = 260.dp).padding(horizontal = 8.dp, vertical = 5.dp))
        }
    }, content = content)

// Design tool strip: a column of tool buttons for select, edit points, pen,
// rectangle, circle and text.
@Composable
fun DesignToolStrip(state: AppState) {
    // Point editing counts as active whenever a points-editing id is set, whatever is selected.
    val editing = state.editingPointsID != null
    // The Edit points button is enabled while editing, so it can be switched off. Otherwise it
    // needs exactly one selected item that is text or has editable points. The == true turns a
    // null selection into false.
    val canStartEditing = editing ||
        (!state.isMultiSelection && state.selectedItem?.let { item ->
            // Text items and items with editable points can enter points editing.
            item.content is ItemContent.Text || state.canEditPoints(item)
        } == true)

    Column(
        Modifier
            .width(44.dp)
            .fillMaxHeight()
            .background(BB.panel)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The select action ends point editing and drops any pen drawing in progress, so one click
        // always returns to plain selection.
        val selectAction = remember(state) {
            { state.stopEditingPoints(); if (state.isDrawing) state.cancelPen() }
        }
        // Select is lit only when neither the pen nor point editing is active. Its icon is
        // mirrored left to right by a horizontal scale of -1.
        Tool("Select", Icons.Default.NearMe,
            on = !state.isDrawing && !editing, help = "Select: click things to move, resize and turn them",
            iconModifier = Modifier.scale(scaleX = -1f, scaleY = 1f),
            action = selectAction)
        // This lambda reads editing when it is made, so editing is a remember key. Without it, the
        // cached lambda would keep calling the branch chosen when it was first remembered.
        val editAction = remember(editing, state) {
            { if (editing) state.stopEditingPoints() else state.startEditingPoints() }
        }
        // Lit while editing. When canStartEditing is false, toolContent greys the icon and turns
        // off clicks.
        Tool("Edit points", Icons.Default.Polyline, on = editing,
            help = "Edit points: reshape what's selected, point by point",
            enabled = canStartEditing,
            action = editAction)
        // The Pen tool toggles: a second click cancels the drawing in progress instead of starting
        // a new one.
        val penAction = remember(state) {
            { if (state.isDrawing) state.cancelPen() else state.startPen() }
        }
        Tool("Pen", Icons.Default.Edit,
            on = state.isDrawing, help = "Pen: click to draw lines and curves",
            action = penAction)
        // A short horizontal rule separates the mode tools above from the tools below that add new
        // items.
        Box(Modifier.width(28.dp).height(1.dp).background(BB.line))
        // The flag passed to addShape picks the kind of shape: false for the rectangle here, true
        // for the circle below.
        val rectangleAction = remember(state) { { state.addShape(false) } }
        Tool("Rectangle", Icons.Default.CropSquare,
            on = false, help = "Add a rectangle", action = rectangleAction)
        val circleAction = remember(state) { { state.addShape(true) } }
        Tool("Circle", Icons.Default.RadioButtonUnchecked,
            on = false, help = "Add a circle", action = circleAction)
        // New text items start with the word "Text" as their content.
        val textAction = remember(state) { { state.addText("Text") } }
        Tool("Text", Icons.Default.TextFields,
            on = false, help = "Add text", action = textAction)
    }
}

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
    // Every strip tool carries its help text as a hover tooltip.
    Tip(help) {
        toolContent(enabled, on, action, icon, title, iconModifier)
    }
}

/** The bar of editing controls for the current tool or selection. */
@Composable
fun DesignBar(state: AppState, floating: Boolean = false) {
    // Only the floating bar gets rounded corners. The docked bar uses a zero radius.
    val shape = RoundedCornerShape(if (floating) 8.dp else 0.dp)
    // A floating bar gets a shadowed, bordered panel; a docked one a flat background.
    val look = if (floating) {
        // The shadow, the translucent raised fill and the hairline border all use the same shape,
        // so they line up. The last clip keeps the scrolled buttons inside the rounded corners.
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
        // Docked, the bar is a flat panel with no shadow or border.
        Modifier.background(BB.panel)
    }
    // The look is applied before horizontalScroll, so the background stays still while the buttons
    // scroll. The padding comes after the scroll, so it belongs to the scrolled content.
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
        // The selected item is read once into a local so the null check and the call to One use
        // the same value.
        val sel: JobItem? = state.selectedItem
        // Order decides which bar shows when several states hold at once. Pen drawing wins over
        // point editing, which wins over a multi-selection, which wins over a single item. For
        // example, drawing with an item selected shows the pen bar.
        when {
            state.isDrawing -> Pen(state)
            state.editingPointsID != null -> Points(state)
            state.isMultiSelection -> Several(state)
            sel != null -> One(state, sel)
            else -> Text(
                "Pick a tool, or click something on the bed.",
                color = BB.secondary, fontSize = 12.sp,
            )
        }
    }
}

/**
 * Base button that the other BarButton overloads use. It has no tooltip, and a null icon gives a
 * text-only button, as with Finish and Cancel on the pen bar.
 */
@Composable
private fun BarButton(
    title: String,
    icon: ImageVector?,
    enabled: Boolean,
    iconModifier: Modifier = Modifier,
    action: () -> Unit,
) {
    // A disabled button shows half-transparent secondary text. Its icon takes the same tint
    // instead of the ember accent.
    val tint = if (enabled) BB.text else BB.secondary.copy(alpha = 0.5f)
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(enabled = enabled, onClick = action)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text beside it already labels the
        // button.
        if (icon != null) {
            Icon(
                imageVector = icon, contentDescription = null, modifier = iconModifier.size(15.dp),
                tint = if (enabled) BB.ember else tint,
            )
        }
        // Titles stay on a single line. A full bar scrolls sideways instead of wrapping.
        Text(title, color = tint, fontSize = 12.sp, softWrap = false, maxLines = 1)
    }
}

/**
 * Public overload that adds a hover tip. It passes iconModifier by position, so the call resolves
 * to the private base button and not back to itself.
 */
@Composable
fun BarButton(title: String, icon: ImageVector, enabled: Boolean, help: String, iconModifier: Modifier = Modifier, action: () -> Unit) =
    Tip(help) { BarButton(title, icon, enabled, iconModifier, action) }

/**
 * Shorthand for a button that is always enabled and has a tip.
 */
@Composable
fun BarButton(title: String, icon: ImageVector, help: String, action: () -> Unit) =
    BarButton(title, icon, true, help, action = action)

/**
 * A thin upright line between groups of bar buttons.
 */
@Composable
fun BarDivider() {
    Box(Modifier.width(1.dp).height(18.dp).background(BB.line))
}

// ===== Pen toolbar =====
@Composable
private fun Pen(state: AppState) {
    // The pen bar starts with the pen icon and a one-line guide to the pen keys and clicks.
    Icon(
        Icons.Default.Edit,
        null,
        modifier = Modifier.size(15.dp),
        tint = BB.ember
    )
    Text(
        "Click to add points. Click the first point to close, double-click or Enter to finish, Esc to cancel.",
        color = BB.text,
        fontSize = 12.sp,
        softWrap = false,
        maxLines = 1
    )
    // Smoothed-line toggle: curves the pen shape through the clicked points.
    BarButton(
        title = "Smooth",
        icon = if (state.penSmooth) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
        enabled = true,
        help = "On: the line curves smoothly through your points. Off: straight lines between them.",
    ) { state.setPenSmoothing(!state.penSmooth) }
    // Finish needs at least two pen points. A null point list counts as zero, so Finish starts
    // disabled.
    BarButton("Finish", null, (state.penPoints?.size ?: 0) >= 2) { state.finishPen() }
    // Cancel is always available while drawing.
    BarButton("Cancel", null, true) { state.cancelPen() }
}

/**
 * Point-editing bar. Each button is enabled by what is picked: a line (the segment), one or more
 * points (the nodes), or a flag from AppState.
 */
@Composable
private fun Points(state: AppState) {
    // Picked points and the picked line are read once, so the status text and every button below
    // use the same values.
    val nodes = state.selectedNodes
    val segment = state.selectedSegment

    // A picked line takes priority in the status, even when points are also picked. With no line,
    // three points give "3 points picked".
    val status = when {
        nodes.isEmpty() && segment == null -> "Click a point or line. Drag to reshape."
        segment != null -> "1 line picked"
        nodes.size == 1 -> "1 point picked"
        else -> "${nodes.size} points picked"
    }
    Text(status, color = BB.secondary, fontSize = 12.sp, softWrap = false, maxLines = 1)
    BarDivider()
    // Adding a point in the middle needs a picked line.
    BarButton(
        "Add point", Icons.Default.AddCircleOutline, segment != null,
        "Add a point in the middle of the picked line (M). I adds one under the pointer. Or double-click a line."
    ) { state.perform(PointAction.ADD_MIDDLE) }
    // Delete works on picked points or a picked line, so it is enabled if either exists.
    BarButton(
        "Delete", Icons.Default.RemoveCircleOutline, nodes.isNotEmpty() || segment != null,
        "Delete the picked points, or the picked line (D)"
    ) { state.perform(PointAction.DELETE) }
    BarDivider()
    // Corner relies on AppState's canMakeCorner flag. Smooth, below, only needs at least one
    // picked point.
    BarButton(
        "Corner", Icons.Default.CropSquare, state.canMakeCorner,
        "Make the picked points corners: their handles move on their own (C)"
    ) { state.perform(PointAction.CORNER) }
    BarButton(
        "Smooth", Icons.Default.Gesture, nodes.isNotEmpty(),
        "Make the picked points smooth, so the line flows through them (S)"
    ) { state.perform(PointAction.SMOOTH) }
    BarDivider()
    // Line, Curve and Square up all act on the picked line, so all three are disabled while no
    // line is picked.
    BarButton(
        "Line", Icons.Default.HorizontalRule, segment != null,
        "Straighten the picked curve into a line (L)"
    ) { state.perform(PointAction.STRAIGHTEN) }
    BarButton(
        "Curve", Icons.Default.Polyline, segment != null,
        "Turn the picked line into a curve you can bend (S). Or just drag it."
    ) { state.perform(PointAction.CURVE) }
    BarButton(
        "Square up", Icons.Default.Straighten, segment != null,
        "Turn the picked line to the nearest level, upright or 45° (A)"
    ) { state.perform(PointAction.ALIGN) }
    BarDivider()
    // Break needs at least one picked point. Join relies on AppState's canJoinPoints flag, and
    // Close needs pickedOpenPath to be non-null.
    BarButton(
        "Break", Icons.Default.ContentCut, nodes.isNotEmpty(),
        "Break the outline at the picked point (B)"
    ) { state.perform(PointAction.BREAK_HERE) }
    BarButton(
        "Join", Icons.Default.Link, state.canJoinPoints,
        "Join the two picked ends"
    ) { state.perform(PointAction.JOIN) }
    BarButton(
        "Close", Icons.Default.PanoramaFishEye, state.pickedOpenPath != null,
        "Close the outline with a line from its last point to its first"
    ) { state.perform(PointAction.CLOSE) }
    BarDivider()
    // Done stops point editing, and DesignBar then falls back to the selection bar.
    BarButton("Done", Icons.Default.Check, "Finished editing points (Esc)") {
        state.stopEditingPoints()
    }
}

/**
 * Bar for a multi-selection: optional masking, shape combining, stencil tools, alignment and layer
 * selection.
 */
@Composable
private fun Several(state: AppState) {
    // Masking leads the bar, and only shows when it is possible.
    if (state.canMask) {
        // The mask button and its divider appear together, so the bar never starts with a lone
        // divider.
        BarButton(
            "Mask to shape",
            Icons.Default.CropSquare,
            "Show the picture only inside the selected shape or text. The shape " +
                "stays, to cut round it or delete.",
        ) { state.maskSelection() }
        BarDivider()
    }

    // Weld, Subtract and Intersect stay visible but are disabled when their AppState flags say the
    // selection cannot be combined that way.
    BarButton(
        "Weld",
        Icons.Default.JoinFull,
        enabled = state.canWeld,
        help = "Merge the selected shapes into one outline",
    ) { state.weldSelection() }

    // Subtract: the shapes on top cut holes out of the one underneath.
    BarButton(
        "Subtract",
        Icons.Default.JoinLeft,
        enabled = state.canSubtract,
        help = "Cut the shapes on top out of the one underneath (a keyring hole)",
    ) { state.subtractSelection() }

    // Intersect keeps only where the selection overlaps.
    BarButton(
        "Intersect",
        Icons.Default.JoinInner,
        enabled = state.canIntersect,
        help = "Keep only where the selected shapes overlap",
    ) { state.intersectSelection() }

    // Multi-selections get the same stencil button and settings as single text or shape items.
    StencilTools(state)

    BarDivider()
    // The six align buttons are always enabled. Each passes one Align edge or centre to AppState's
    // align.
    BarButton("Left", Icons.Default.AlignHorizontalLeft, "Line up left edges") { state.align(Align.LEFT) }
    BarButton("Middle", Icons.Default.AlignHorizontalCenter, "Line up middles, left to right") { state.align(Align.CENTER_X) }
    BarButton("Right", Icons.Default.AlignHorizontalRight, "Line up right edges") { state.align(Align.RIGHT) }
    BarButton("Top", Icons.Default.AlignVerticalTop, "Line up top edges") { state.align(Align.TOP) }
    BarButton("Centre", Icons.Default.AlignVerticalCenter, "Line up middles, top to bottom") { state.align(Align.CENTER_Y) }
    BarButton("Bottom", Icons.Default.AlignVerticalBottom, "Line up bottom edges") { state.align(Align.BOTTOM) }

    BarDivider()
    // Replaces the selection with everything on the selected layer.
    BarButton("Same layer", Icons.Default.Layers, "Select everything on the same layer") { state.selectSameLayer() }
}

// Draws the row of buttons for the selected item, choosing the buttons by the item's content.
@Composable
private fun One(state: AppState, item: JobItem) {
    // The content type picks the first group of buttons. Images get their own photo tools. Text
    // and shapes get point editing and stencil tools, and shapes also get break apart and
    // simplify.
    when (item.content) {
        is ItemContent.Text -> {
            // For text, Edit points is always enabled. Its help says editing turns the text into a
            // shape.
            BarButton("Edit points", Icons.Default.Polyline,
                "Reshape the letters point by point (turns the text into a shape)") { state.startEditingPoints() }
            StencilTools(state)
        }
        is ItemContent.Shape -> {
            // For a shape, the button is enabled only when AppState reports that the item has
            // editable points.
            BarButton("Edit points", Icons.Default.Polyline, state.canEditPoints(item),
                "Reshape it point by point. Or double-click it.") { state.startEditingPoints() }
            BarButton("Break apart", Icons.Default.GridView, state.canBreakApart,
                "Split it into its separate pieces") { state.breakApartSelection() }
            BarButton("Simplify", Icons.Default.Compress, state.canSimplify,
                "Fewer points, same shape") { state.simplifySelection() }
            StencilTools(state)
        }
        is ItemContent.Image -> PhotoBarTools(state, item)
    }
    // Flipping, turning and layer selection follow every content type.
    BarDivider()
    // The flag passed to flipSelection picks the direction: true for left to right, false for top
    // to bottom.
    BarButton("Flip across", Icons.Default.Flip, "Mirror left to right") { state.flipSelection(true) }
    // Flip up reuses the Flip icon, rotated 90 degrees so it points the other way.
    BarButton("Flip up", Icons.Default.Flip, true, "Mirror top to bottom",
        Modifier.rotate(90f)) { state.flipSelection(false) }
    // The turn passes -90.0 to rotateSelection.
    BarButton("Turn 90°", Icons.AutoMirrored.Filled.RotateRight,
        "Turn a quarter turn") { state.rotateSelection(-90.0) }
    BarDivider()
    BarButton("Same layer", Icons.Default.Layers, "Select everything on the same layer") { state.selectSameLayer() }
}

/**
 * Stencil button and its bridge-settings dropdown, shared by the text, shape and multi-selection
 * bars.
 */
@Composable
private fun StencilTools(state: AppState) {
    // One-tap stencil: bridges the enclosed counters (middles) for cutting a stencil out.
    BarButton("Stencil", Icons.Default.HighlightAlt,
        enabled = state.canStencil,
        help = "Make it a stencil: the middles of letters like O, A, B and 8 get bridges so they stay put when it's cut out") {
        // Stencil can only be pressed when canStencil allows it. The dropdown beside it is always
        // enabled.
        state.stencilSelection()
    }
    // Settings: bridge width and how many bridges per enclosed middle.
    val openState = remember { mutableStateOf(false) }
    // The menu needs the state object itself, not just the delegated var, so that picking an entry
    // can close it.
    var open by openState
    // The Box anchors the dropdown to the button, so the menu opens under the button.
    Box {
        // The label shows the current width through stencilMm and the bridge count after "×". It
        // updates whenever a menu entry changes either setting.
        BarButton("${stencilMm(state.stencilWidth)} × ${state.stencilPerHole}", Icons.Default.ArrowDropDown,
            enabled = true,
            help = "Stencil bridges: how wide, and how many for each middle") { open = true }
        // Clicking outside the menu closes it without changing anything.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            stencilToolsMenu(state, openState)
        }
    }
}

/**
 * Draws a strip tool's square icon button. Disabled takes priority over on for the icon tint, but
 * the highlighted background depends only on on.
 */
@Composable
private fun toolContent(enabled: Boolean, on: Boolean, action: () -> Unit, icon: ImageVector, title: String, iconModifier: Modifier) {
    val tint = when {
        !enabled -> BB.secondary.copy(alpha = 0.4f)
        on -> BB.ember
        else -> BB.text
    }
    // The 6 dp clip comes before the background and clickable, so the highlight and the click
    // ripple both get rounded corners.
    Box(
        Modifier.size(32.dp, 30.dp).clip(RoundedCornerShape(6.dp)).background(if (on) BB.ember.copy(alpha = 0.25f) else Color.Transparent).clickable(enabled = enabled, onClick = action),
        contentAlignment = Alignment.Center,
    ) {
        // The title becomes the icon's content description, because strip tools show no text
        // label.
        Icon(icon, title, iconModifier.size(18.dp), tint = tint)
    }
}

/**
 * The check mark shows only when the stored width equals this entry exactly. Other entries get
 * spaces in its place so the values line up.
 */
@Composable
private fun stencilWidthText(state: AppState, w: Double) {
    Text("${if (state.stencilWidth == w) "✓ " else "    "}${stencilMm(w)}", fontSize = 12.sp)
}

/**
 * Marks the chosen bridge count the same way, with the fixed label text in place of a formatted
 * width.
 */
@Composable
private fun stencilPerHoleText(state: AppState, n: Int, label: String) {
    Text("${if (state.stencilPerHole == n) "✓ " else "    "}$label", fontSize = 12.sp)
}

// Picking an entry applies it and closes the dropdown.
@Composable
private fun ColumnScope.stencilToolsMenu(state: AppState, openState: MutableState<Boolean>) {
    // Lists one entry per value in STENCIL_WIDTHS. Picking one stores it and closes the menu.
    Text("Bridge width", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = BB.secondary, fontSize = 11.sp)
    for (w in STENCIL_WIDTHS) {
        DropdownMenuItem(
            text = { stencilWidthText(state, w) },
            onClick = { state.chooseStencilWidth(w); openState.value = false },
        )
    }
    // The bridge count is 1 or 2. The labels say whether the bridges go at the top or bottom, or
    // at both.
    Text("Bridges per middle", modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = BB.secondary, fontSize = 11.sp)
    for ((n, label) in listOf(1 to "1 (top or bottom)", 2 to "2 (top and bottom)")) {
        // Each count entry saves the choice and closes the dropdown.
        DropdownMenuItem(
            text = { stencilPerHoleText(state, n, label) },
            onClick = { state.chooseStencilPerHole(n); openState.value = false },
        )
    }
}
