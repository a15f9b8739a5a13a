/*
 * Mirrors each backend name a flow emits into Compose state, so the latest emission wins.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class BackendCollector(
    private val backendDelegate: MutableState<String>,
    ) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        backendDelegate.value = value
    }
}
