/*
 * Persists conversation history by handing saveHistory the target file and a plain copy of the
 * observable map taken at call time.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File

internal class HistorySaver(
    private val historyFile: File,
    private val historyMap: SnapshotStateMap<
        Long,
        ConversationRecord,
    >,
) {
    suspend fun save() {
        saveHistory(
            historyFile,
            historyMap.toMap(),
        )
    }
}
