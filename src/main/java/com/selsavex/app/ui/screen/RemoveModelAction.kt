/*
 * Deletes a downloaded model as a no-argument callback, then reloads the shown model list from the
 * repository.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.selsavex.app.data.AppPreferences
import com.selsavex.app.model.DownloadedModel
import com.selsavex.app.model.ModelRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoveModelAction(
    private val repo: ModelRepository,
    private val modelId: String,
    private val scope: CoroutineScope,
    private val selectedModelId: MutableState<String>,
    private val prefs: AppPreferences,
    private val models: MutableState<List<DownloadedModel>>
) : () -> Unit {
    override fun invoke() {
        repo.deleteModel(modelId)
        // If the deleted model was selected, the selection falls back to the fixed id in both UI
        // state and preferences, and the preference write runs in a coroutine.
        if (selectedModelId.value == modelId) {
            selectedModelId.value = "gemma4-e2b"
            scope.launch { prefs.setSelectedModel("gemma4-e2b") }
        }
        models.value = repo.getAllModels()
    }
}
