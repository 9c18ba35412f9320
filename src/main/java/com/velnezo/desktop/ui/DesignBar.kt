package com.velnezo.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Wraps the content in a tooltip area that shows the hint.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tip(hint: String, content: @Composable () -> Unit) =
    TooltipArea(tooltip = {
        Surface(shape = RoundedCornerShape(5.dp), color = Color(0xFF15151F), elevation = 8.dp) {
            // The 260dp cap comes before the padding, so the padded box stays within 260dp and
            // long hints wrap at 244dp of text instead of widening the tooltip.
            Text(hint, color = Color(0xFFE6E3EE), fontSize = 12.sp,
                modifier = Modifier.widthIn(max = 260.dp).padding(horizontal = 8.dp, vertical = 5.dp))
        }
    }, content = content)
