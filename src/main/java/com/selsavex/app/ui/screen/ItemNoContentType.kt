/*
 * Gives every message a null content type, so all rows share one type.
 */
package com.selsavex.app.ui.screen

object ItemNoContentType : Function1<ChatMessage, Void?> {
    override fun invoke(p1: ChatMessage): Void? {
        return null
    }
}
