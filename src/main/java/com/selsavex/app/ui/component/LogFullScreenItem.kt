/*
 * Draws the log entry at a list index as a card, and a click on it writes that entry into the
 * shared selectedEntry state.
 */
package com.selsavex.app.ui.component

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LogFullScreenItem(
    private val items: List<LogEntry>,
    private val selectedEntry: MutableState<LogEntry?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        LogEntryCard(entry, { selectedEntry.value = entry })
    }
}
