/*
 * Wraps the application scope as a plain function that exits the application when invoked.
 */
package com.velnezo.desktop

import androidx.compose.ui.window.ApplicationScope

/** Exits the application. */
class ExitApplicationAction(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
