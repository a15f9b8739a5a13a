/*
 * Builds and starts the LLM engine from the chosen backend and the stored token limit. It puts
 * either the engine or an error message into Compose state and always clears the initializing
 * flag.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.selsavex.app.data.AppPreferences
import com.selsavex.app.engine.EngineInitException
import com.selsavex.app.engine.LlmEngine
import kotlinx.coroutines.flow.first

internal suspend fun initializeEngine(
    prefs: AppPreferences,
    effectiveModelPath: String,
    effectiveCacheDir: String?,
    backendDelegate: MutableState<String>,
    engineDelegate: MutableState<LlmEngine?>,
    initErrorDelegate: MutableState<String?>,
    isInitializingDelegate: MutableState<Boolean>,
    ) {
    try {
        ExperimentalFlags.enableBenchmark = true

        // A case-insensitive "gpu" selects GPU; any other value, even empty, falls back to CPU.
        val backend: Backend = when (backendDelegate.value.lowercase()) {
            "gpu" -> Backend.GPU()
            else -> Backend.CPU()
        }
        val maxTokens = prefs.maxTokens.first()
        // The engine is stored only after initialize returns. A null cache dir makes !! throw into
        // the catch.
        engineDelegate.value = LlmEngine(effectiveModelPath, effectiveCacheDir!!, Backend.GPU(), Backend.CPU(), maxTokens).also { engine ->
            engine.initialize(backend)
        }
    } catch (e: Exception) {
        // Engine errors keep their own message; other errors get a prefix.
        initErrorDelegate.value = if (e is EngineInitException) {
            e.message
        } else {
            "初始化失败: ${e.localizedMessage}"
        }
    } finally {
        isInitializingDelegate.value = false
    }
}
