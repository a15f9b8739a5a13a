/*
 * Writes each emitted Int into a Compose int state, so the UI reads the latest port.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

class PortCollector(private val port: MutableIntState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        port.intValue = value
    }
}
