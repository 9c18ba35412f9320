package com.velnezo.desktop.ui

import androidx.compose.foundation.DefaultContextMenuRepresentation
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp

import com.velnezo.core.Document
import com.velnezo.core.Layer
import com.velnezo.core.LayerMode

/**
 * Per-layer palette for color coding layers. Twenty distinct hues.
 */
val layerPalette: List<Color> = listOf(
    Color(1.00f, 0.58f, 0.00f), // orange
    Color(0.00f, 0.48f, 1.00f), // blue
    Color(0.69f, 0.32f, 0.87f), // purple
    Color(0.20f, 0.78f, 0.35f), // green
    Color(1.00f, 0.80f, 0.00f), // yellow
    Color(1.00f, 0.23f, 0.19f), // red
    Color(0.20f, 0.75f, 0.90f), // cyan
    Color(1.00f, 0.33f, 0.60f), // pink
    Color(0.64f, 0.52f, 0.37f), // brown
    Color(0.00f, 0.60f, 0.55f), // teal
    Color(0.60f, 0.85f, 0.20f), // lime
    Color(0.85f, 0.20f, 0.85f), // magenta
    Color(0.80f, 0.65f, 0.25f), // gold
    Color(0.35f, 0.34f, 0.84f), // indigo
    Color(0.40f, 0.90f, 0.75f), // mint
    Color(0.60f, 0.15f, 0.20f), // maroon
    Color(0.55f, 0.55f, 0.15f), // olive
    Color(0.50f, 0.75f, 1.00f), // sky
    Color(1.00f, 0.50f, 0.40f), // coral
    Color(0.70f, 0.60f, 1.00f), // lavender
)

/**
 * The app's colours: a dark workshop theme with an ember accent. Text colours stay light on the
 * dark panels; good, stop and alarm are told apart by hue as well as by brightness.
 */
object BB {
    val ember = Color(0xFFE8662A)
    val onEmber = Color(0xFFFFFFFF)
    val emberLight = Color(0xFFFF9A62)
    val background = Color(0xFF141417)
    val panel = Color(0xFF1D1E22)
    val panelRaised = Color(0xFF292A30)
    val text = Color(0xFFECEAF0)
    val textLight = Color(0xFFC8C6CE)
    val secondary = Color(0xFF9D9AA6)
    val line = Color(0xFF3C3D45)
    val ink = Color(0xFFF2EFE8)
    val inkSoft = Color(0xFFCDC9C0)
    val inkMuted = Color(0xFF9B978F)
    val accent = Color(0xFF2FA7BA)
    val wood = Color(0xFFD8B88A)
    val cream = Color(0xFFF1E8D8)
    val good = Color(0xFF5BC67A)
    val stop = Color(0xFFFF6B61)
    val alarm = Color(0xFFFF4040)
}

val compactPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)

// Inter, one face per weight, loaded from resources by path.
val Inter = FontFamily(
    Font("fonts/Inter-Regular.ttf", FontWeight.Normal),
    Font("fonts/Inter-Medium.ttf", FontWeight.Medium),
    Font("fonts/Inter-SemiBold.ttf", FontWeight.SemiBold),
    Font("fonts/Inter-Bold.ttf", FontWeight.Bold),
)

// Default Material typography with every style switched to Inter.
private val interTypography: Typography = Typography().let { t ->
    fun TextStyle.inter(): TextStyle = copy(fontFamily = Inter)
    // copy keeps each style's size, weight and line height; only the font family changes.
    t.copy(
        displayLarge = t.displayLarge.inter(),
        displayMedium = t.displayMedium.inter(),
        displaySmall = t.displaySmall.inter(),
        headlineLarge = t.headlineLarge.inter(),
        headlineMedium = t.headlineMedium.inter(),
        headlineSmall = t.headlineSmall.inter(),
        titleLarge = t.titleLarge.inter(),
        titleMedium = t.titleMedium.inter(),
        titleSmall = t.titleSmall.inter(),
        bodyLarge = t.bodyLarge.inter(),
        bodyMedium = t.bodyMedium.inter(),
        bodySmall = t.bodySmall.inter(),
        labelLarge = t.labelLarge.inter(),
        labelMedium = t.labelMedium.inter(),
        labelSmall = t.labelSmall.inter(),
    )
}

/**
 * Fixed color for a layer mode.
 */
fun layerColor(mode: LayerMode): Color = when (mode) {
    LayerMode.LINE -> Color(0.25f, 0.55f, 1.0f)
    // FILL uses BB.ember, the same color the theme uses as primary.
    LayerMode.FILL -> BB.ember
    LayerMode.IMAGE -> Color(0.75f, 0.35f, 0.95f)
}

/**
 * One color per layer, keyed by `layer.id`. The first layer of each mode
 * takes that mode's fixed slot in [layerPalette] (FILL 0, LINE 1, IMAGE 2);
 * every other layer takes the next free slot, wrapping once all are used.
 */
fun layerColors(document: Document): Map<String, Color> {
    // Palette indexes already taken. Once it holds all twenty, colors start to repeat.
    val used = HashSet<Int>()
    val assigned = HashMap<String, Int>()
    // A home slot is only claimed when a layer of that mode exists. With no IMAGE layer, slot 2
    // stays free for the next extra layer.
    val homeSlot = mapOf(
        LayerMode.FILL to 0, // orange
        LayerMode.LINE to 1, // blue
        LayerMode.IMAGE to 2, // purple
    )
    val seenModes = HashSet<LayerMode>()
    for (layer in document.layers) {
        // Only the first layer of each mode, in document order, gets the home slot. Later layers
        // of that mode are colored in the second pass.
        if (!seenModes.add(layer.mode)) continue
        val slot = homeSlot[layer.mode] ?: continue
        assigned[layer.id] = slot
        used.add(slot)
    }
    var next = 0
    for (layer in document.layers) {
        // Layers that share an id share one entry, so they also share one color.
        if (assigned.containsKey(layer.id)) continue
        // Skip taken slots until all twenty are used. After that the loop stops skipping, and
        // colors repeat from wherever next stands. Example: layers FILL, LINE, LINE get slots 0, 1
        // and then 2, since 0 and 1 are taken and there is no IMAGE layer.
        while (next % layerPalette.size in used && used.size < layerPalette.size) next++
        assigned[layer.id] = next % layerPalette.size
        used.add(next % layerPalette.size)
        next++
    }
    return assigned.mapValues { layerPalette[it.value] }
}

/** Single-layer lookup: a specific layer's color, given the whole document. */
fun layerColor(layer: Layer?, document: Document): Color {
    // With no layer, use slot 1, the same blue the first LINE layer gets.
    if (layer == null) return layerPalette[1]
    // This rebuilds the whole map on every call. A layer whose id is not in the document falls
    // back to its mode's fixed color.
    return layerColors(document)[layer.id] ?: layerColor(layer.mode)
}

@Composable
fun VelneZoTheme(content: @Composable () -> Unit) {
    // darkColorScheme fills every role not set here with the Material dark defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = BB.ember,
            onPrimary = BB.onEmber,
            secondary = BB.emberLight,
            background = BB.background,
            onBackground = BB.text,
            surface = BB.panel,
            onSurface = BB.text,
            surfaceVariant = BB.panelRaised,
            onSurfaceVariant = BB.secondary,
            error = Color(1.0f, 0.42f, 0.38f),
            outline = BB.line,
        ),
        typography = interTypography,
    ) {
        // Default text color and Inter font for content that sets neither,
        // and context menus colored to match the dark theme.
        CompositionLocalProvider(
            LocalContentColor provides BB.text,
            LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = Inter),
            LocalContextMenuRepresentation provides DefaultContextMenuRepresentation(
                BB.panelRaised,
                BB.text,
                BB.ember.copy(alpha = 0.25f),
            ),
            content = content,
        )
    }
}

/**
 * Only the container and content colors change; disabled colors keep the ButtonDefaults values.
 * This must be composable because buttonColors reads the current theme.
 */
@Composable
fun emberButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = BB.ember,
    contentColor = BB.onEmber,
)
