/*
 * Defines the result vocabulary for the Optimize check: a three-level severity scale declared in
 * the order OK, WARNING, DANGER, and a finding that pairs one severity with a message. Both types
 * are private to this file, so only code in this same file can create or read them. The Compose,
 * core and app-state imports serve the panel code that shares the file.
 */
package com.velnezo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnezo.core.DitherMethod
import com.velnezo.core.Layer
import com.velnezo.core.LayerMode
import com.velnezo.desktop.AppState
import com.velnezo.desktop.allPresets

// ---- the Optimize check ----

private enum class Severity { OK, WARNING, DANGER }

/**
 * As a data class, two findings with the same severity and message are equal and hash alike, so
 * duplicates collapse in a set. Enum comparison follows declaration order, so DANGER compares
 * greatest when findings are sorted or ranked by severity.
 */
private data class Finding(val severity: Severity, val message: String)
