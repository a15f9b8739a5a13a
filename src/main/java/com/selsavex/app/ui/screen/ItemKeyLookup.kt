/*
 * Maps a list index to the key of the message at that index.
 */
package com.selsavex.app.ui.screen

class ItemKeyLookup(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
