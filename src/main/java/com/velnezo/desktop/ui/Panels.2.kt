package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A small labelled number input that commits on Enter or when it loses focus. */
@Composable
fun NumberField(label: String, value: Double, width: Int = 76, decimals: Int = 0, onChange: (Double) -> Unit) {
    // Formats a number with the field's number of decimals.
    fun shown(v: Double): String = "%.${decimals}f".format(v)

    // Keyed to nothing, so the value is read only once; later syncing is done by the effect below.
    val text = remember { mutableStateOf(shown(value)) }
    var focused by remember { mutableStateOf(false) }
    // Used only as an effect key: bumping it reruns the sync even when the committed number equals
    // the current value.
    var commits by remember { mutableStateOf(0) }
    var typed by remember { mutableStateOf(false) }
    // Reformats the text from the value unless the user is still typing into the focused field.
    androidx.compose.runtime.LaunchedEffect(value, commits) {
        // Keeps the user's partial text while they type: "2." parses to 2.0 and changes value, but
        // reformatting it would wipe the dot. After a commit, on focus loss, or for a value set
        // from outside, the text is rewritten.
        if (!focused || commits > 0 || !typed) text.value = shown(value)
        // Cleared so the next value change that isn't from typing reformats the field.
        typed = false
    }
    fun commit() {
        // Empty or unparsable text commits 0.0.
        val v = text.value.toDoubleOrNull() ?: 0.0
        onChange(v)
        commits += 1
    }
    Column(Modifier.width(width.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = BB.secondary, fontSize = 10.sp, maxLines = 1)
        BasicTextField(
            value = text.value,
            onValueChange = { s ->
                text.value = s
                commits = 0
                s.toDoubleOrNull()?.let { v -> if (v != value) onChange(v) }
                typed = true
            },
            singleLine = true,
            textStyle = TextStyle(color = BB.text, fontSize = 14.sp),
            cursorBrush = androidx.compose.ui.graphics.SolidColor(BB.ember),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { commit() }),
            modifier = androidxBorder(Modifier.fillMaxWidth().background(BB.background, RoundedCornerShape(6.dp)))
                .onFocusChanged { fs ->
                    if (focused && !fs.isFocused) commit()
                    // Compared before updating so that only a focused-to-unfocused change commits.
                    focused = fs.isFocused
                }
                .onPreviewKeyEvent { e ->
                    if (e.key == Key.Enter && e.type == KeyEventType.KeyUp) { commit(); true } else false
                }
                .padding(horizontal = 8.dp, vertical = 7.dp),
        )
    }
}
