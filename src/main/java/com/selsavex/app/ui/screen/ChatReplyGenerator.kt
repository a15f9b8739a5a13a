/*
 * Runs one chat turn. It sends the current text to the engine, or, when an image or audio is
 * attached, text plus media built on the IO dispatcher. It streams tokens into the model message
 * at modelIdx and then writes timing and token metrics onto that message. A side coroutine writes
 * the elapsed wait onto the user message at userIdx until the reply ends or fails.
 * cumulativeContextTokens is shared across turns: it is read to size this turn's context and grows
 * by this turn's counts only on success, while isGenerating is cleared in every outcome.
 */
package com.selsavex.app.ui.screen

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.selsavex.app.engine.InferenceException
import com.selsavex.app.engine.LlmEngine
import com.selsavex.app.engine.TokenEstimator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both indexes must point at this turn's entries in messages; entries are replaced with copies,
 * never mutated, so list observers see each change.
 */
internal class ChatReplyGenerator(
    private val scope: CoroutineScope,
    private val engine: LlmEngine,
    private val conv: Conversation,
    private val context: Context,
    private val messages: SnapshotStateList<ChatMessage>,
    private val modelIdx: Int,
    private val userIdx: Int,
    private val currentInput: String,
    private val currentImage: Uri?,
    private val currentAudio: Uri?,
    private val kvCacheMax: Int?,
    private val cumulativeContextTokens: MutableLongState,
    private val isGenerating: MutableState<Boolean>,
) {
    suspend fun generate() {
        var fullResponse = ""
        var firstTokenTime: Long? = null
        val startTime = System.currentTimeMillis()

        // Shows the elapsed waiting time on the user's message while the reply is generated
        val timerJob = scope.launch {
            // The loop never exits by itself; it ends only when timerJob is cancelled, with delay
            // as the cancellation point.
            while (true) {
                delay(1000)
                val elapsed = System.currentTimeMillis() - startTime
                messages[userIdx] = messages[userIdx].copy(inferenceTimeMs = elapsed)
            }
        }

        try {
            val flow = if (currentImage != null || currentAudio != null) {
                val contents = withContext(Dispatchers.IO) {
                    buildContents(context, currentInput, currentImage, currentAudio)
                }
                engine.generateResponseAsync(conv, Contents.of(contents))
            } else {
                engine.generateResponseAsync(conv, currentInput)
            }

            // Each token extends the accumulated text and rewrites the model message, so the UI
            // shows the partial reply as it grows.
            flow.collect { token ->
                if (firstTokenTime == null) {
                    firstTokenTime = System.currentTimeMillis()
                }
                fullResponse += token
                messages[modelIdx] = messages[modelIdx].copy(content = fullResponse)
            }

            // The ticker is stopped before the metrics so a later tick cannot rewrite the user
            // message after its wait time is cleared below.
            timerJob.cancel()

            val now = System.currentTimeMillis()
            val totalMs = now - startTime
            // If no token arrived, the time to first token falls back to the total time.
            val ttftMs = (firstTokenTime ?: now) - startTime

            // Benchmark data is optional; if the call throws, every metric below uses its
            // fallback.
            val info = try { conv.getBenchmarkInfo() } catch (e: Exception) { null }

            val prefillTokens = info?.lastPrefillTokenCount
            val decodeTokens = info?.lastDecodeTokenCount
            val iterTokensPerSecond: Double? = info?.lastDecodeTokensPerSecond

            // Example: 500 tokens from earlier turns plus 120 prefilled now shows a context of
            // 620.
            val currentConvTokens =
                cumulativeContextTokens.longValue + (prefillTokens?.toLong() ?: 0L)

            // A missing or zero decode count is replaced by an estimate from the response text.
            val completionTokens = if (decodeTokens != null && decodeTokens > 0) {
                decodeTokens
            } else {
                TokenEstimator.estimateCompletionTokens(
                    fullResponse
                )
            }

            // The fallback rate divides by wall time, including the prefill wait: 50 tokens in
            // 2500 ms gives 20 tokens per second, and a zero duration gives 0.
            val finalTps = iterTokensPerSecond?.toFloat()
                ?: if (totalMs > 0) (completionTokens * 1000f / totalMs) else 0f

            messages[modelIdx] = messages[modelIdx].copy(
                content = fullResponse,
                inferenceTimeMs = totalMs,
                isError = false,
                completionTokens = completionTokens,
                promptTokens = if (prefillTokens != null && prefillTokens > 0) prefillTokens else null,
                contextTokens = currentConvTokens.toInt(),
                kvCacheMax = kvCacheMax,
                firstTokenLatencyMs = ttftMs,
                tokensPerSecond = finalTps
            )
            messages[userIdx] = messages[userIdx].copy(inferenceTimeMs = null)

            // Only successful turns add here, so with prefill 120 and decode 80 the total goes
            // from 500 to 700.
            cumulativeContextTokens.longValue +=
                (prefillTokens?.toLong() ?: 0L) + (decodeTokens?.toLong() ?: 0L)
        } catch (e: InferenceException) {
            // The partial reply is kept, with the error message appended, and the model message is
            // flagged as an error.
            timerJob.cancel()
            messages[userIdx] = messages[userIdx].copy(inferenceTimeMs = null)
            messages[modelIdx] = messages[modelIdx].copy(
                content = fullResponse + "\n\n⚠️ 推理错误: " + e.message,
                isError = true
            )
        } catch (e: Exception) {
            timerJob.cancel()
            messages[userIdx] = messages[userIdx].copy(inferenceTimeMs = null)
            // Cancellation is rethrown after clearing the wait time, so it propagates instead of
            // showing as an error message.
            if (e is CancellationException) throw e
            messages[modelIdx] = messages[modelIdx].copy(
                content = fullResponse + "\n\n⚠️ 错误: " + e.localizedMessage,
                isError = true
            )
        } finally {
            // This runs on every path, including rethrown cancellation, so the ticker stops and
            // generation is always marked finished.
            timerJob.cancel()
            isGenerating.value = false
        }
    }
}
