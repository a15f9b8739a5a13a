/*
 * Collects prompt values from a flow, writing each one to both the active system prompt and the
 * edit draft, which replaces any unsaved draft.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PromptSyncCollector(
    private val systemPrompt: MutableState<String>,
    private val promptDraft: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        systemPrompt.value = value
        promptDraft.value = value
    }
}
