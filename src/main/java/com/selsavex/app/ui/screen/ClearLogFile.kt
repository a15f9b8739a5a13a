/*
 * Overwrites the log file with an empty JSON array and silently ignores any write failure.
 */
package com.selsavex.app.ui.screen

import java.io.File

class ClearLogFile(private val logFile: File) {
    suspend fun invoke() {
        try {
            logFile.writeText("[]")
        } catch (_: Exception) {
        }
    }
}
