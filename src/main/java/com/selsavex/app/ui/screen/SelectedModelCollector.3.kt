package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each emitted model id into Compose state; the latest emission wins.
 */
class SelectedModelCollector(
    private val selectedModelId: MutableState<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        selectedModelId.value = value
    }
}
