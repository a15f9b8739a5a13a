package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableFloatState
import com.selsavex.app.data.AppPreferences

/**
 * Keeps Compose state equal to each temperature the preferences flow emits, suspending until that
 * flow ends.
 */
suspend fun collectTemperature(prefs: AppPreferences, temperature: MutableFloatState) {
    prefs.temperature.collect { temperature.floatValue = it }
}
