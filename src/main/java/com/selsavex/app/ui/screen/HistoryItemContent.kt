/*
 * Renders one conversation history entry for a lazy list, selected by index. Callers build it once
 * with the record list and the load and delete callbacks, then invoke it per item. It formats the
 * record id as a local date-time and shows a half-transparent card that loads the record on tap,
 * with HistoryDeleteContent inside.
 */
package com.selsavex.app.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryItemContent(
    private val items: List<ConversationRecord>,
    private val onLoad: (ConversationRecord) -> Unit,
    private val onDelete: (ConversationRecord) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be a valid position in items, or this throws IndexOutOfBoundsException.
        val record = items[index]
        // The record id doubles as its creation timestamp in milliseconds
        val timeText =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(record.id))
        val colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                alpha = 0.5f
            )
        )
        val modifier = Modifier.fillMaxWidth()
        // Keyed on onLoad and record, so the click lambda is rebuilt only when either changes.
        val onClick = remember(onLoad, record) { { onLoad(record) } }

        Card(
            onClick = onClick,
            modifier = modifier,
            colors = colors,
        ) {
            // The delete callback and formatted time go to HistoryDeleteContent, which lays out
            // the card body.
            HistoryDeleteContent(onDelete, record, timeText)
        }
    }
}
