/*
 * Stores the current system prompt in preferences, through either the saver instance or the
 * top-level function; both read the state value at call time.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.selsavex.app.data.AppPreferences

internal class SystemPromptSaver(
    private val prefs: AppPreferences,
    private val systemPrompt: MutableState<String>,
) {
    suspend fun save() {
        prefs.setSystemPrompt(systemPrompt.value)
    }
}

suspend fun saveSystemPrompt(prefs: AppPreferences, systemPrompt: MutableState<String>) {
    prefs.setSystemPrompt(systemPrompt.value)
}
