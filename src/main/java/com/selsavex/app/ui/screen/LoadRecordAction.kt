/*
 * Binds a record to a load callback as a no-argument action.
 */
package com.selsavex.app.ui.screen

private class LoadRecordAction(
    private val onLoad: (ConversationRecord) -> Unit,
    private val record: ConversationRecord,
    ) : Function0<Unit> {
    override fun invoke() {
        onLoad(record)
    }
}
