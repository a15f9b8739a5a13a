package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted model id into Compose state; the latest emission wins. With an engine key, a changed
 * model also bumps the key so that the engine loads again.
 */
internal class SelectedModelCollector(
    private val selectedModelDelegate: MutableState<String>,
    private val engineKeyDelegate: MutableIntState? = null,
    ) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Re-emitting the current model is ignored, so it never bumps the key.
        if (value != selectedModelDelegate.value) {
            selectedModelDelegate.value = value
            // A negative key is left untouched; only a non-negative key counts up.
            engineKeyDelegate?.let { if (it.intValue >= 0) it.intValue++ }
        }
    }
}
