package com.velnezo.desktop

/** Tracks when the window last came to the front; [justNow] tells whether
 *  that was less than half a second ago. */
internal object FrontClick {
    /**
     * Volatile, so a write on one thread is seen by readers on another.
     */
    @Volatile
    var cameForward = 0L

    val justNow get() = System.currentTimeMillis() - cameForward < 500
}
