package com.selsavex.app.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.google.ai.edge.litertlm.Message
import com.selsavex.app.data.AppPreferences
import com.selsavex.app.engine.EngineInitException
import com.selsavex.app.engine.LlmEngine
import com.selsavex.app.engine.TokenEstimator
import com.selsavex.app.ui.component.LogEntry
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * OpenAI-style HTTP API over one model. The model loads on the first chat request and is closed after
 * idleTimeoutMin minutes without a request (0 = never).
 */
class ApiServer(
    private val context: Context,
    private val prefs: AppPreferences,
    port: Int,
    private val modelId: String,
    private val modelFile: File,
    private val idleTimeoutMin: Int,
) : NanoHTTPD(port) {
    private class HttpError(val status: Int, message: String) : Exception(message)

    private var engine: LlmEngine? = null
    private val handler = Handler(Looper.getMainLooper())
    private val unload = Runnable { synchronized(this) { engine?.close(); engine = null } }

    override fun serve(session: IHTTPSession): Response {
        val start = System.currentTimeMillis()
        handler.removeCallbacks(unload)
        var body = ""
        var usage = 0 to 0
        var summary: String? = null
        val (status, json) = try {
            when {
                session.method == Method.GET && session.uri == "/v1/models" -> 200 to JSONObject()
                    .put("object", "list")
                    .put("data", JSONArray().put(JSONObject().put("id", modelId).put("object", "model")))
                session.method == Method.POST && session.uri == "/v1/chat/completions" -> {
                    val length = session.headers["content-length"]?.toIntOrNull() ?: 0
                    body = ByteArray(length).also { DataInputStream(session.inputStream).readFully(it) }.decodeToString()
                    val (text, tokens) = synchronized(this) { chat(body) }
                    summary = text
                    usage = tokens
                    200 to completion(text, tokens)
                }
                else -> throw HttpError(404, "Not found: ${session.method} ${session.uri}")
            }
        } catch (e: Exception) {
            val code = when (e) {
                is HttpError -> e.status
                is JSONException -> 400
                is EngineInitException -> 503
                else -> 500
            }
            summary = e.message ?: e.toString()
            code to JSONObject().put("error", JSONObject().put("message", summary))
        }
        if (idleTimeoutMin > 0) handler.postDelayed(unload, idleTimeoutMin * 60_000L)
        val entry = LogEntry(start, session.method.name, session.uri, status, System.currentTimeMillis() - start,
            body, (summary ?: json.toString()).take(200), usage.first, usage.second)
        ApiServerService.state.update { it.copy(logs = it.logs + entry) }
        return newFixedLengthResponse(Response.Status.lookup(status), "application/json; charset=utf-8", json.toString())
    }

    /** Answers the last user message with the earlier ones as context; returns the text and (prompt, completion) tokens. */
    private fun chat(body: String): Pair<String, Pair<Int, Int>> {
        val request = JSONObject(body)
        val messages = request.optJSONArray("messages") ?: throw HttpError(400, "messages is required")
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
            .map { it.optString("role") to it.optString("content") }
        val last = all.indexOfLast { it.first == "user" }
        if (last < 0) throw HttpError(400, "no user message")
        val system = all.lastOrNull { it.first == "system" }?.second ?: runBlocking { prefs.systemPrompt.first() }
        val history = all.take(last).mapNotNull { (role, content) ->
            when (role) {
                "user" -> Message.user(content)
                "assistant" -> Message.model(content)
                else -> null
            }
        }
        val llm = loadEngine()
        val conv = llm.createConversation(
            system,
            request.optDouble("temperature", Double.NaN).takeIf { !it.isNaN() }?.toFloat() ?: runBlocking { prefs.temperature.first() },
            request.optInt("top_k", 0).takeIf { it > 0 } ?: runBlocking { prefs.topK.first() },
            request.optDouble("top_p", Double.NaN).takeIf { !it.isNaN() }?.toFloat() ?: runBlocking { prefs.topP.first() },
            history,
        )
        try {
            val text = runBlocking { llm.generateResponseAsync(conv, all[last].second).toList().joinToString("") }
            val info = try { conv.getBenchmarkInfo() } catch (e: Exception) { null }
            val prompt = info?.lastPrefillTokenCount?.takeIf { it > 0 }
                ?: TokenEstimator.estimateCompletionTokens(system + all.take(last + 1).joinToString("") { it.second })
            val completion = info?.lastDecodeTokenCount?.takeIf { it > 0 } ?: TokenEstimator.estimateCompletionTokens(text)
            return text to (prompt to completion)
        } finally {
            conv.close()
        }
    }

    private fun loadEngine(): LlmEngine = engine ?: run {
        ExperimentalFlags.enableBenchmark = true
        val backend = if (runBlocking { prefs.backend.first() }.lowercase() == "gpu") Backend.GPU() else Backend.CPU()
        val maxTokens = runBlocking { prefs.maxTokens.first() }
        LlmEngine(modelFile.path, context.cacheDir.path, Backend.GPU(), Backend.CPU(), maxTokens)
            .also { it.initialize(backend); engine = it }
    }

    private fun completion(text: String, tokens: Pair<Int, Int>): JSONObject {
        val created = System.currentTimeMillis() / 1000
        return JSONObject()
            .put("id", "chatcmpl-$created")
            .put("object", "chat.completion")
            .put("created", created)
            .put("model", modelId)
            .put("choices", JSONArray().put(JSONObject()
                .put("index", 0)
                .put("message", JSONObject().put("role", "assistant").put("content", text))
                .put("finish_reason", "stop")))
            .put("usage", JSONObject()
                .put("prompt_tokens", tokens.first)
                .put("completion_tokens", tokens.second)
                .put("total_tokens", tokens.first + tokens.second))
    }

    override fun stop() {
        super.stop()
        handler.removeCallbacks(unload)
        unload.run()
    }
}
