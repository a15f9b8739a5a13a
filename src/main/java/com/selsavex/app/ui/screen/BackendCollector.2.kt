package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted backend overwrites the Compose state, so the latest value wins.
 */
class BackendCollector(private val backend: MutableState<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        backend.value = value
    }
}
