package com.velnezo.desktop

import com.velnezo.core.GrblConnection
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Once a second while the connection is unchanged, records how far the
 * laser has actually got — lines acknowledged, not merely sent — and
 * where the machine sits.
 */
internal suspend fun CoroutineScope.saveJournal(
    state: AppState,
    conn: GrblConnection,
    sentSoFar: AtomicInteger,
) {
    while (isActive) {
        delay(1_000)
        // Stop once the connection is replaced, so this loop never records progress against
        // another connection.
        if (state.connection !== conn) return
        val s = state.status
        runCatching {
            // Unacknowledged lines are subtracted: 500 sent with 12 in flight records 488. A
            // failed update is skipped until the next tick.
            state.journal.update(sentSoFar.get() - conn.inFlight, s?.machineX, s?.machineY)
        }
    }
}
