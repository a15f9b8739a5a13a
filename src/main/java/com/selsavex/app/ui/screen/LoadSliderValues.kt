/*
 * Reads each stored generation setting once from the preference flows, using first() to suspend
 * until each yields its current value. It then copies the value into the Compose state behind the
 * settings sliders, plus a text form for each number.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.selsavex.app.data.AppPreferences

import kotlinx.coroutines.flow.first

suspend fun loadSliderValues(
    prefs: AppPreferences,
    temperature: MutableFloatState, tempText: MutableState<String>,
    topK: MutableIntState, topKText: MutableState<String>,
    topP: MutableFloatState, topPText: MutableState<String>,
    maxTokens: MutableIntState, maxTokensText: MutableState<String>,
    backend: MutableState<String>
) {
    temperature.floatValue = prefs.temperature.first()
    // The text uses two decimals, so a stored 0.7 shows as "0.70". It is derived from the state
    // set just above.
    tempText.value = "%.2f".format(temperature.floatValue)
    topK.intValue = prefs.topK.first()
    topKText.value = topK.intValue.toString()
    topP.floatValue = prefs.topP.first()
    topPText.value = "%.2f".format(topP.floatValue)
    maxTokens.intValue = prefs.maxTokens.first()
    maxTokensText.value = maxTokens.intValue.toString()
    backend.value = prefs.backend.first()
}
