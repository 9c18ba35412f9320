package com.velnezo.desktop.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.velnezo.desktop.AppState

/** Runs [BedGesture] for each pointer gesture on the bed. */
internal class BedGestureHandler(
    private val focus: FocusManager,
    private val ui: Float,
    private val mapState: State<BedMapping>,
    private val current: State<AppState>,
    private val lastPenClick: MutableState<Pair<Long, Offset>>,
    private val snapState: State<Boolean>,
    private val stepState: State<Double>,
    private val marquee: MutableState<Pair<Offset, Offset>?>,
    private val rotateLabel: MutableState<Pair<Double, Offset>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The one BedGesture instance serves every gesture; awaitEachGesture waits for all
        // pointers up before starting the next.
        awaitEachGesture(BedGesture(focus, ui, mapState, current, lastPenClick, snapState, stepState, marquee, rotateLabel))
    }
}
