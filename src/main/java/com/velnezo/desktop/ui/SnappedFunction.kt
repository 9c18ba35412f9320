/*
 * Adapts BedGesture.snapped into a plain (Double) -> Double function by fixing one pointer event
 * and the snap toggle and step states.
 */
package com.velnezo.desktop.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEvent

/** [snapped] with the gesture context bound in. */
internal class SnappedFunction(
    private val ev: PointerEvent,
    private val snapState: State<Boolean>,
    private val stepState: State<Double>,
) : (Double) -> Double {
    override fun invoke(v: Double) = BedGesture.snapped(ev, snapState, stepState, v)
}
