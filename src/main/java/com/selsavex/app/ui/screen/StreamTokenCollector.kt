/*
 * Appends each streamed text chunk to a shared running reply and rewrites the model's message at
 * modelIdx with the whole text so far.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class StreamTokenCollector(
    private val firstTokenTime: Ref.ObjectRef<Long?>,
    private val fullResponse: Ref.ObjectRef<String>,
    private val messages: Ref.ObjectRef<SnapshotStateList<ChatMessage>>,
    private val modelIdx: Int
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val msgs = messages.element
        // Set only on the first chunk, so later chunks keep that first arrival time.
        if (firstTokenTime.element == null) firstTokenTime.element = System.currentTimeMillis()
        fullResponse.element = fullResponse.element + value
        msgs[modelIdx] = msgs[modelIdx].copy(content = fullResponse.element)
    }
}
