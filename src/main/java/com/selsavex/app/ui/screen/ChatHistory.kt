/*
 * Holds the chat message and saved-conversation types and moves a map of conversations to and from
 * a JSON file with Gson. The file stores only the records, as an array. Loading rebuilds the map
 * by keying each record on its own id. saveCurrentConversation changes only the observable
 * snapshot map, so saveHistory has to run afterwards for a change to reach the file.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.Gson
import java.io.File

/**
 * The metrics are nullable. MessageBubble shows nothing under a message whose inferenceTimeMs is
 * null, a waiting time under a user message, and the full metrics line under a reply.
 */
data class ChatMessage(
    val content: String,
    val isUser: Boolean,
    val inferenceTimeMs: Long? = null,
    val totalTimeMs: Long? = null,
    val isError: Boolean = false,
    val completionTokens: Int? = null,
    val promptTokens: Int? = null,
    val contextTokens: Int? = null,
    val kvCacheMax: Int? = null,
    val firstTokenLatencyMs: Long? = null,
    val tokensPerSecond: Float? = null,
)

/** A saved conversation; its id is its creation time in ms. */
data class ConversationRecord(val id: Long, val messages: List<ChatMessage>, val systemPrompt: String)

/**
 * The file is overwritten with the values only; the map keys are not stored, because loadHistory
 * rebuilds them from each record's id.
 */
fun saveHistory(file: File, history: Map<Long, ConversationRecord>) {
    file.writeText(Gson().toJson(history.values))
}

/**
 * If two stored records share an id, associateBy keeps the last one.
 */
fun loadHistory(file: File): Map<Long, ConversationRecord> = try {
    Gson().fromJson(file.readText(), Array<ConversationRecord>::class.java).associateBy { it.id }
} catch (e: Exception) {
    // Any failure while reading or parsing yields an empty history instead of an exception.
    emptyMap()
}

/** Puts the conversation into the history under its id; an empty one is not kept. */
fun saveCurrentConversation(
    messages: List<ChatMessage>,
    systemPrompt: String,
    historyMap: SnapshotStateMap<Long, ConversationRecord>,
    id: String,
) {
    if (messages.isEmpty()) return
    // The id text must parse as a Long, or toLong throws. toList copies the list, so later edits
    // to the live list do not change the record. Saving again under the same id replaces the
    // earlier record.
    historyMap[id.toLong()] = ConversationRecord(id.toLong(), messages.toList(), systemPrompt)
}
