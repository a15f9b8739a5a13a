/*
 * Selects a model as a callback: the UI state changes at once, while the preference write is
 * launched in the given scope and finishes later.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.selsavex.app.data.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SelectModelAction(
    private val modelId: String,
    private val scope: CoroutineScope,
    private val selectedModelId: MutableState<String>,
    private val prefs: AppPreferences
) : () -> Unit {
    override fun invoke() {
        selectedModelId.value = modelId
        scope.launch { prefs.setSelectedModel(modelId) }
    }
}
