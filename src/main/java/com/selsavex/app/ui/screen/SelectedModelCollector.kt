package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SelectedModelCollector(
    private val selectedModelDelegate: MutableState<String>,
    private val engineKeyDelegate: MutableIntState,
    ) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Re-emitting the current model is ignored, so it never bumps the key.
        if (value != selectedModelDelegate.value) {
            selectedModelDelegate.value = value
            // A negative key is left untouched; only a non-negative key counts up.
            if (engineKeyDelegate.intValue >= 0) engineKeyDelegate.intValue++
        }
    }
}
