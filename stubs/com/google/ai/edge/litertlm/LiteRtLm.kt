// Stand-in for the litertlm-android classes that LlmEngine calls, on the test class path only: LiteRT-LM's native
// engine cannot run on this machine. It keeps the AAR's names and binary signatures, loads only an existing model
// file, and its conversation streams the input's words back, one token each, within the context of maxNumTokens,
// with the real counts in its BenchmarkInfo.
package com.google.ai.edge.litertlm

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

sealed class Backend(val name: String) {
    class CPU(val numOfThreads: Int? = null) : Backend("CPU")
    class GPU : Backend("GPU")
}

class EngineConfig(
    val modelPath: String,
    val backend: Backend = Backend.CPU(),
    val visionBackend: Backend? = null,
    val audioBackend: Backend? = null,
    val maxNumTokens: Int? = null,
    val maxNumImages: Int? = null,
    val cacheDir: String? = null,
)

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double, val seed: Int = 0)

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val tools: List<Any> = emptyList(),
    val samplerConfig: SamplerConfig? = null,
    val automaticToolCalling: Boolean = true,
    val channels: List<Any>? = null,
    val extraContext: Map<String, Any> = emptyMap(),
)

sealed class Content {
    class Text(val text: String) : Content() {
        override fun toString() = text
    }
    class ImageBytes(val bytes: ByteArray) : Content()
    class AudioBytes(val bytes: ByteArray) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    override fun toString() = contents.joinToString("")

    companion object {
        fun of(text: String) = Contents(listOf(Content.Text(text)))
        fun of(contents: List<Content>) = Contents(contents)
    }
}

class Message private constructor(val contents: Contents) {
    override fun toString() = contents.toString()

    companion object {
        fun user(text: String) = Message(Contents.of(text))
        fun model(text: String) = Message(Contents.of(text))
    }
}

class BenchmarkInfo(
    val initTimeInSecond: Double,
    val timeToFirstTokenInSecond: Double,
    val lastPrefillTokenCount: Int,
    val lastDecodeTokenCount: Int,
    val lastPrefillTokensPerSecond: Double,
    val lastDecodeTokensPerSecond: Double,
)

object ExperimentalFlags {
    var enableBenchmark = false
}

class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    private var loaded = false

    fun initialize() {
        check(File(engineConfig.modelPath).isFile) { "Failed to open model file ${engineConfig.modelPath}" }
        loaded = true
    }

    fun createConversation(config: ConversationConfig = ConversationConfig()): Conversation {
        check(loaded) { "Engine is not initialized" }
        return Conversation(config, engineConfig.maxNumTokens)
    }

    override fun close() {
        loaded = false
    }
}

class Conversation(config: ConversationConfig, private val maxTokens: Int?) : AutoCloseable {
    private var alive = true
    private var benchmark: BenchmarkInfo? = null
    private var contextTokens =
        (listOfNotNull(config.systemInstruction) + config.initialMessages.map { it.contents }).sumOf { words(it).size }

    fun sendMessageAsync(message: String, extraContext: Map<String, Any> = emptyMap()): Flow<Message> =
        reply(Contents.of(message))

    fun sendMessageAsync(contents: Contents, extraContext: Map<String, Any> = emptyMap()): Flow<Message> = reply(contents)

    /**
     * Tokens here are whitespace-separated words, and each image or audio part is one token, while
     * LiteRT-LM counts tokens with the model's tokenizer.
     */
    private fun words(contents: Contents): List<String> = contents.contents.flatMap { content ->
        when (content) {
            is Content.Text -> content.text.split(Regex("\\s+")).filter { it.isNotEmpty() }
            is Content.ImageBytes -> listOf("[image ${content.bytes.size} bytes]")
            is Content.AudioBytes -> listOf("[audio ${content.bytes.size} bytes]")
        }
    }

    private fun reply(input: Contents): Flow<Message> {
        check(alive) { "Conversation is closed" }
        return flow {
            val start = System.nanoTime()
            val tokens = words(input)
            // The echoed reply is charged at the input's length; in LiteRT-LM the model decides
            // how long the reply is.
            val needed = contextTokens + 2 * tokens.size
            if (maxTokens != null && needed > maxTokens) {
                throw IllegalStateException("Input too long: $needed tokens exceed the context of $maxTokens")
            }
            tokens.forEachIndexed { i, word -> emit(Message.model(if (i == 0) word else " $word")) }
            contextTokens = needed
            val seconds = maxOf((System.nanoTime() - start) / 1e9, 1e-6)
            benchmark = BenchmarkInfo(0.0, seconds, tokens.size, tokens.size, tokens.size / seconds, tokens.size / seconds)
        }
    }

    fun getBenchmarkInfo(): BenchmarkInfo = checkNotNull(benchmark) { "No message has been sent" }

    override fun close() {
        alive = false
    }
}
