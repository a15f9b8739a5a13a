/*
 * Writes the current backend, temperature, top-K, top-P and max-token states back to the
 * preferences in that order, reading each state's value only when its setter is called.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.selsavex.app.data.AppPreferences

suspend fun saveGenerationSettings(
    prefs: AppPreferences,
    backend: MutableState<String>,
    temperature: MutableFloatState, topK: MutableIntState,
    topP: MutableFloatState, maxTokens: MutableIntState
) {
    prefs.setBackend(backend.value); prefs.setTemperature(temperature.floatValue)
    prefs.setTopK(topK.intValue); prefs.setTopP(topP.floatValue)
    prefs.setMaxTokens(maxTokens.intValue)
}
