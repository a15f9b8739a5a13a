package com.selsavex.app.engine

import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.SamplerConfig
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class EngineInitException(message: String, cause: Throwable? = null) : Exception(message, cause)

class InferenceException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * One LiteRT-LM engine over a model file; conversations are created from it and stream their replies as text.
 */
class LlmEngine(
    private val modelPath: String,
    private val cacheDir: String,
    private val visionBackend: Backend,
    private val audioBackend: Backend,
    private val maxTokens: Int,
) {
    private var engine: Engine? = null

    fun initialize(backend: Backend) {
        if (!File(modelPath).isFile) throw EngineInitException("模型文件不存在: $modelPath")
        try {
            engine = Engine(
                EngineConfig(
                    modelPath = modelPath,
                    backend = backend,
                    visionBackend = visionBackend,
                    audioBackend = audioBackend,
                    maxNumTokens = maxTokens,
                    cacheDir = cacheDir,
                )
            ).also { it.initialize() }
        } catch (e: Exception) {
            throw EngineInitException("模型加载失败 (${backend.name}): ${e.message}", e)
        }
    }

    fun createConversation(
        systemPrompt: String,
        temperature: Float,
        topK: Int,
        topP: Float,
        initialMessages: List<Message> = emptyList(),
    ): Conversation {
        val engine = engine ?: throw EngineInitException("模型未加载")
        return engine.createConversation(
            ConversationConfig(
                systemInstruction = if (systemPrompt.isBlank()) null else Contents.of(systemPrompt),
                initialMessages = initialMessages,
                samplerConfig = SamplerConfig(topK = topK, topP = topP.toDouble(), temperature = temperature.toDouble()),
            )
        )
    }

    fun generateResponseAsync(conv: Conversation, text: String): Flow<String> = stream(conv.sendMessageAsync(text))

    fun generateResponseAsync(conv: Conversation, contents: Contents): Flow<String> = stream(conv.sendMessageAsync(contents))

    private fun stream(messages: Flow<Message>): Flow<String> = messages.map { it.toString() }.catch { e ->
        if (e is CancellationException) throw e
        throw InferenceException(e.message ?: e.toString(), e)
    }

    fun close() {
        engine?.close()
        engine = null
    }
}

object TokenEstimator {
    /** About one token per CJK character and one per four other characters. */
    fun estimateCompletionTokens(text: String): Int {
        val cjk = text.count { it.code in 0x3000..0x9FFF || it.code in 0xAC00..0xD7AF }
        return cjk + (text.length - cjk + 3) / 4
    }
}
