package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import com.selsavex.app.data.AppPreferences

/**
 * Suspends while prefs.maxTokens keeps emitting; each value overwrites the state, so the latest
 * stored value wins.
 */
suspend fun collectMaxTokens(prefs: AppPreferences, maxTokens: MutableIntState) {
    prefs.maxTokens.collect { maxTokens.intValue = it }
}
