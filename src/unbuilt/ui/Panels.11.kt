/*
 * Shows a font row: a button naming the current family and a dropdown listing every family in
 * FontCatalog under group headers. Picking an entry closes the menu and passes the name to onPick.
 * The caller stores the name and sends it back as fontName, which is how the button's label
 * changes.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.platform.FontCatalog

@Composable
private fun FontPicker(fontName: String, onPick: (String) -> Unit) {
    // Whether the dropdown is open. It is remembered here, so it resets if the row leaves the
    // composition.
    var open by remember { mutableStateOf(false) }
    // Keyed on fontName, so the family is looked up again only when the picked name changes, not
    // on every recomposition.
    val family = remember(fontName) { FontCatalog.family(fontName) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Font", modifier = Modifier.width(60.dp), fontSize = 13.sp)
        Box {
            OutlinedButton(onClick = { open = true }, contentPadding = compactPadding) {
                // Shows the resolved family rather than the raw fontName, drawn in that family as
                // a preview.
                Text(family, fontFamily = systemFont(family))
            }
            // Capped at 440 dp tall, so a long list scrolls inside the menu.
            DropdownMenu(
                expanded = open, onDismissRequest = { open = false },
                modifier = Modifier.heightIn(max = 440.dp),
            ) {
                // Each group header is plain text, not a menu item, so it can't be picked.
                FontCatalog.families.forEach { (group, names) ->
                    Text(
                        group, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                    // Each name is drawn in its own family, so the list previews the fonts. Unlike
                    // the remembered family above, FontCatalog.family is called for every entry
                    // each time the menu composes. A click closes the menu before onPick runs.
                    names.forEach { name ->
                        DropdownMenuItem(
                            text = { Text(name, fontFamily = systemFont(FontCatalog.family(name))) },
                            onClick = { open = false; onPick(name) },
                        )
                    }
                }
            }
        }
    }
}

// Cache of system font families by name; a name that can't be loaded falls
// back to the default family.
private val systemFonts = mutableMapOf<String, FontFamily>()
