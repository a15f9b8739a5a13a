/*
 * Record of one logged request; the body texts and token counts default to empty or zero.
 */
package com.selsavex.app.ui.component

data class LogEntry(
    val timestamp: Long,
    val method: String,
    val path: String,
    val statusCode: Int,
    val elapsedMs: Long,
    val requestBody: String = "",
    val responseSummary: String = "",
    val promptTokens: Int = 0,
    val completionTokens: Int = 0
)
