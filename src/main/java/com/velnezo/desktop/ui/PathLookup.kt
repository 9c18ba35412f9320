package com.velnezo.desktop.ui

import androidx.compose.runtime.State
import com.velnezo.core.JobItem
import com.velnezo.core.Polyline
import com.velnezo.desktop.AppState
import java.util.HashMap

/** [pathsOf] bound to the path cache and the current state. */
internal class PathLookup(
    private val pathCache: HashMap<JobItem, List<Polyline>>,
    private val current: State<AppState>,
) : (JobItem) -> List<Polyline> {
    /**
     * The cache is held by reference, so every lookup uses the caller's own map.
     */
    override fun invoke(item: JobItem): List<Polyline> = pathsOf(pathCache, current, item)
}
