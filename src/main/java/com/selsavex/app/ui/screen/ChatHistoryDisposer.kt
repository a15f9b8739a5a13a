/*
 * Saves the open chat when its Compose effect is disposed. The message holder and state objects
 * are read only inside dispose, so the save uses whatever messages, prompt and conversation id
 * they hold at that moment.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.internal.Ref

class ChatHistoryDisposer(
    private val messages: Ref.ObjectRef<List<ChatMessage>>,
    private val historyMap: SnapshotStateMap<Long, ConversationRecord>,
    private val systemPrompt: MutableState<String>,
    private val currentConversationId: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        saveCurrentConversation(
            messages.element,
            systemPrompt.value,
            historyMap,
            currentConversationId.value
        )
    }
}
