/*
 * Turns the current Compose log list into a JSON array and overwrites the file with it. The keys
 * match the ones LoadCachedLog reads, so a saved file loads back into the same fields.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.selsavex.app.ui.component.LogEntry
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SaveCachedLog(
    private val logFile: File,
    private val cachedLog: MutableState<List<LogEntry>>
) {
    suspend fun invoke() {
        try {
            val arr = JSONArray()
            // Every entry in the state is written with no cap; the 1000 limit applies only when
            // loading.
            cachedLog.value.forEach { entry ->
                arr.put(JSONObject().apply {
                    put("timestamp", entry.timestamp)
                    put("method", entry.method)
                    put("path", entry.path)
                    put("statusCode", entry.statusCode)
                    put("elapsedMs", entry.elapsedMs)
                    put("requestBody", entry.requestBody)
                    put("responseSummary", entry.responseSummary)
                    put("promptTokens", entry.promptTokens)
                    put("completionTokens", entry.completionTokens)
                })
            }
            // The file is replaced in one writeText call; if building the JSON or writing throws,
            // the failure is ignored and the caller is not told.
            logFile.writeText(arr.toString())
        } catch (_: Exception) {
            // Ignore persistence failure
        }
    }
}
