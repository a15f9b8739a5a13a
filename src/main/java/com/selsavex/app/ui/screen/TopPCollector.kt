package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableFloatState
import com.selsavex.app.data.AppPreferences

/**
 * Copies each top-p value from preferences into Compose state, suspending while it collects.
 */
suspend fun collectTopP(prefs: AppPreferences, topP: MutableFloatState) {
    prefs.topP.collect { topP.floatValue = it }
}
