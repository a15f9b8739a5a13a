/*
 * Holds disk figures both as floats and as display strings; numbers default to zero and strings to
 * a dash until filled.
 */
package com.selsavex.app.ui.screen

data class DiskSnapshot(
    val totalGb: Float = 0f,
    val usedGb: Float = 0f,
    val availGb: Float = 0f,
    val totalGbStr: String = "—",
    val usedGbStr: String = "—",
    val availGbStr: String = "—",
    val modelDirSize: String = "—"
)
