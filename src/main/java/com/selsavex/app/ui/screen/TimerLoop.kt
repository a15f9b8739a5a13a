/*
 * Ticks in a coroutine, writing the time since inferenceStart into the user message at userIdx
 * until the given scope stops being active.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

internal class TimerLoop(
    private val inferenceStart: Long,
    private val messages: Ref.ObjectRef<SnapshotStateList<ChatMessage>>,
    private val userIdx: Int
) {
    // Refreshes the elapsed time on the user message every 80 ms until the scope is cancelled.
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(80)
            val elapsed = System.currentTimeMillis() - inferenceStart
            val msgs = messages.element
            // Skips the write while the list is too short, avoiding an index error; for example,
            // userIdx 2 needs size 3.
            if (msgs.size > userIdx) {
                msgs[userIdx] = msgs[userIdx].copy(totalTimeMs = elapsed)
            }
        }
    }
}
