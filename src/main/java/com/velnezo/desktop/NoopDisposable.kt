package com.velnezo.desktop

import androidx.compose.runtime.DisposableEffectResult

/** A [DisposableEffectResult] with nothing to dispose. */
class NoopDisposable : DisposableEffectResult {
    /**
     * Empty on purpose: the effect leaves nothing to release.
     */
    override fun dispose() {}
}
