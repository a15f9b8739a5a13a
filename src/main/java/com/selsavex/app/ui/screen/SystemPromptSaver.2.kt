package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.selsavex.app.data.AppPreferences

/**
 * Stores the prompt held at call time; later edits need another call.
 */
suspend fun saveSystemPrompt(prefs: AppPreferences, systemPrompt: MutableState<String>) {
    prefs.setSystemPrompt(systemPrompt.value)
}
