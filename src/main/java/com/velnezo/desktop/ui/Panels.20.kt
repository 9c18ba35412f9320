package com.velnezo.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.desktop.AppState

@Composable
private fun PackButton(
    state: AppState,
    title: String = "Pack the pieces…",
    /** Whether the pack pieces view opens in filling mode. */
    startFilling: Boolean = false,
) {
    OutlinedButton(
        onClick = {
            state.startPackFilling = startFilling
            state.showPackPieces = true
        },
        contentPadding = compactPadding,
    ) {
        Text(title)
        Spacer(Modifier.width(4.dp))
        // The icon is decorative because the title already labels the button.
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(16.dp))
    }
}

/**
 * An inline text field pre-filled with [start], committing on Enter or the trailing
 * [Icons.Default.Check] button, cancelling on Escape via [cancel]. [save] receives the final text.
 */
@Composable
private fun RowScope.RenameField(start: String, save: (String) -> Unit, cancel: () -> Unit) {
    // The draft is remembered without a key, so a later change to start does not reset text the
    // user is already editing.
    var draft by remember { mutableStateOf(start) }
    OutlinedTextField(
        value = draft,
        onValueChange = { draft = it },
        singleLine = true,
        modifier = Modifier
            .weight(1f)
            .onPreviewKeyEvent { e ->
                when {
                    // Only key-down is handled, so one press of Enter or Escape triggers save or
                    // cancel once rather than again on key-up.
                    e.type != KeyEventType.KeyDown -> false
                    // Returning true consumes the key in the preview pass, before the text field
                    // sees it. Both Enter keys commit the draft.
                    e.key == Key.Enter || e.key == Key.NumPadEnter -> { save(draft); true }
                    e.key == Key.Escape -> { cancel(); true }
                    else -> false
                }
            },
        textStyle = TextStyle(color = BB.text, fontSize = 13.sp),
        trailingIcon = {
            IconButton(onClick = { save(draft) }) {
                Icon(Icons.Default.Check, contentDescription = "Save")
            }
        },
    )
}
