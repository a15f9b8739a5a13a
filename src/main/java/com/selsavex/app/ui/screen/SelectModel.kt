/*
 * Saves the selected model id through preferences, and the caller supplies the coroutine.
 */
package com.selsavex.app.ui.screen

import com.selsavex.app.data.AppPreferences

suspend fun selectModel(prefs: AppPreferences, modelId: String) {
    prefs.setSelectedModel(modelId)
}
