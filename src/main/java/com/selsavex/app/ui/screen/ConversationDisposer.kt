/*
 * Releases one engine conversation when its Compose effect leaves the composition.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.google.ai.edge.litertlm.Conversation

class ConversationDisposer(private val newConv: Conversation) : DisposableEffectResult {
    override fun dispose() {
        try {
            // An Exception thrown by close is caught here, so it does not escape dispose.
            newConv.close()
        } catch (e: Exception) {
            // failures while closing are ignored
        }
    }
}
