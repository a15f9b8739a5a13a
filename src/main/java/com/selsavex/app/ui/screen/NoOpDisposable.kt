/*
 * Lets a disposable effect that holds no resources end with an empty cleanup step.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned when the effect holds nothing to release; dispose does nothing.
 */
internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
