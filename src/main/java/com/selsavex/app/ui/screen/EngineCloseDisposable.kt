/*
 * Tears down engine setup when the Compose effect is disposed: it cancels the init scope, closes
 * any loaded engine and clears the shared state.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.selsavex.app.engine.LlmEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class EngineCloseDisposable(
    private val initScope: CoroutineScope,
    private val engineDelegate: MutableState<LlmEngine?>,
    ) : DisposableEffectResult {
    override fun dispose() {
        initScope.cancel()
        engineDelegate.value?.close()
        // Null tells readers that no engine is loaded.
        engineDelegate.value = null
    }
}
