/*
 * Renders one lazy-list row by looking up the message at the given index and drawing its bubble.
 */
package com.selsavex.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ItemContent(private val items: List<ChatMessage>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        MessageBubble(message)
    }
}
