/*
 * Copies each Boolean emitted by a collected flow into a Compose state holder, so anything reading
 * that state sees the latest value.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class FloatingWindowCollector(private val floatingWindowEnabled: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        floatingWindowEnabled.value = value
    }
}
