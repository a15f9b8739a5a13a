/*
 * Adapts a per-message content-type function to the index-based lookup a lazy list asks for.
 */
package com.selsavex.app.ui.screen

class ItemContentTypeLookup(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
