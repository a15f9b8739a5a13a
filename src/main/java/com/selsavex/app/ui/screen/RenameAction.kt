/*
 * Opens the rename editor for a model: renameModelId marks which model is being renamed, and the
 * text starts as its custom name or, if it has none, its info name.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.selsavex.app.model.DownloadedModel

class RenameAction(
    private val modelId: String,
    private val model: DownloadedModel,
    private val renameModelId: MutableState<String?>,
    private val customNames: MutableState<Map<String, String>>,
    private val renameText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        renameModelId.value = modelId
        renameText.value = customNames.value[modelId] ?: model.modelInfo.name
    }
}
