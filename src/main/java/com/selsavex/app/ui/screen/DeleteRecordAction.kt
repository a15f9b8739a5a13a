/*
 * Binds one record's id to a delete callback as a no-argument action.
 */
package com.selsavex.app.ui.screen

private class DeleteRecordAction(
    private val onDelete: (Long) -> Unit,
    private val record: ConversationRecord,
    ) : Function0<Unit> {
    override fun invoke() {
        onDelete(record.id)
    }
}
