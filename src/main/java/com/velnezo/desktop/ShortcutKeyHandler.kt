/*
 * Maps key events to app shortcuts and returns true when it consumes one. Branches are tried in
 * order, and only key-down events trigger a shortcut.
 */
package com.velnezo.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * App shortcuts: Ctrl+A, Ctrl+Shift+Z, Ctrl+T, Delete/Backspace.
 * Point-editing keys are tried first so they win while that session is active.
 */
class ShortcutKeyHandler(private val state: AppState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isDown = event.type == KeyEventType.KeyDown
        return when {
            // pointKey runs only while points are being edited; if it declines, the event falls
            // through to the shortcuts below.
            state.editingPointsID != null && state.pointKey(event, state.pointReach) -> true
            isDown && event.isCtrlPressed && !event.isShiftPressed &&
                event.key == Key.A && state.document.items.isNotEmpty() -> {
                state.selectAll(); true
            }

            // Ctrl+Shift+Z is consumed only when a redo is available; otherwise it returns false.
            isDown && event.isCtrlPressed && event.isShiftPressed && event.key == Key.Z &&
                state.canRedo -> {
                state.redo(); true
            }

            isDown && event.isCtrlPressed && !event.isShiftPressed && event.key == Key.T -> {
                state.showAddText = true; true
            }

            // Delete or Backspace without Ctrl acts only when something is selected.
            isDown && !event.isCtrlPressed &&
                (event.key == Key.Delete || event.key == Key.Backspace) &&
                state.selection != null -> {
                state.deleteSelection(); true
            }

            else -> false
        }
    }
}
