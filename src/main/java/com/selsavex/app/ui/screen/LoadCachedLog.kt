/*
 * Reads a JSON array of log records from a file into Compose state, turning each object into a
 * LogEntry. Any read or parse failure leaves the state exactly as it was.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.selsavex.app.ui.component.LogEntry
import java.io.File
import org.json.JSONArray

class LoadCachedLog(
    private val logFile: File,
    private val cachedLog: MutableState<List<LogEntry>>
) {
    suspend fun invoke() {
        try {
            if (logFile.exists()) {
                val json = logFile.readText()
                val arr = JSONArray(json)
                // Timestamp, method, path, status code and elapsed time are required, and a
                // missing one throws and aborts the whole load. Body, summary and token counts
                // fall back to empty or zero.
                val entries = (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    LogEntry(
                        timestamp = obj.getLong("timestamp"),
                        method = obj.getString("method"),
                        path = obj.getString("path"),
                        statusCode = obj.getInt("statusCode"),
                        elapsedMs = obj.getLong("elapsedMs"),
                        requestBody = obj.optString("requestBody", ""),
                        responseSummary = obj.optString("responseSummary", ""),
                        promptTokens = obj.optInt("promptTokens", 0),
                        completionTokens = obj.optInt("completionTokens", 0)
                    )
                }
                // An empty stored array keeps whatever the state already holds rather than
                // clearing it.
                if (entries.isNotEmpty()) {
                    // Only the last 1000 entries are kept; for example, 1500 stored records keep
                    // indices 500 to 1499.
                    cachedLog.value = entries.takeLast(1000)
                }
            }
        } catch (_: Exception) {
            // 损坏时静默忽略
        }
    }
}
