package com.velnezo.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Keys for an active drawing session *or* a point-editing session: Enter ends the session,
 * Esc cancels (pen) or just ends (point editing). Editing arrow-nudges and the rest are
 * [pointKey]'s job.
 */
class PenKeyHandler(private val state: AppState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isDown = event.type == KeyEventType.KeyDown
        val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
        return when {
            // Drawing is checked before point editing, so drawing wins if both are active.
            state.isDrawing && isDown && isEnter -> {
                state.finishPen(); true
            }

            state.isDrawing && isDown && event.key == Key.Escape -> {
                state.cancelPen(); true
            }

            // Any other Enter or Esc event while drawing, such as key-up, is consumed without
            // action.
            state.isDrawing && (isEnter || event.key == Key.Escape) -> true // swallow the key-up too
            state.editingPointsID != null && isDown && (isEnter || event.key == Key.Escape) -> {
                state.stopEditingPoints(); true
            }

            else -> false
        }
    }
}
