/*
 * Copies stored max-token settings into Compose state. The function mirrors every emitted value,
 * while the collector class writes only values that differ and then bumps an engine key.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import com.selsavex.app.data.AppPreferences
import kotlinx.coroutines.flow.FlowCollector

suspend fun collectMaxTokens(prefs: AppPreferences, maxTokens: MutableIntState) {
    prefs.maxTokens.collect { maxTokens.intValue = it }
}

internal class MaxTokensCollector(
    private val maxTokensDelegate: MutableIntState,
    private val engineKeyDelegate: MutableIntState,
    ) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value != maxTokensDelegate.intValue) {
            maxTokensDelegate.intValue = value
            // Only a non-negative key is bumped: a key of 3 becomes 4, while -1 stays -1.
            if (engineKeyDelegate.intValue >= 0) engineKeyDelegate.intValue++
        }
    }
}
