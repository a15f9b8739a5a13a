package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableIntState
import com.selsavex.app.data.AppPreferences

/**
 * Copies each top-k value from preferences into Compose state until the flow ends.
 */
suspend fun collectTopK(prefs: AppPreferences, topK: MutableIntState) {
    prefs.topK.collect { topK.intValue = it }
}
