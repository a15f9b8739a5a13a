package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted model name overwrites the Compose state, so the latest value wins.
 */
class SelectedModelCollector(private val selectedModel: MutableState<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        selectedModel.value = value
    }
}
