/*
 * Drives the chat test screen end to end: loading and unloading the model, sending text and
 * attachments, token metrics, inference errors, the system prompt and the saved conversation
 * history. Each test opens the tab through open(), which puts the default model file in place and
 * sets the token limit first. It then talks to the screen with send() and pick(). The expected
 * replies echo the user's text, and the metric lines fit a count of one token per word, which is
 * what the limits below are chosen around.
 */
package com.selsavex.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.selsavex.app.ui.screen.loadHistory
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J9 to J13 on the chat test screen, with the stand-in engine. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The token limit is saved before the tab is clicked, so the screen has it when it loads the
     * model. Waiting for the loaded label keeps later sends from racing the load.
     */
    private fun open(maxTokens: Int = 2048) {
        modelFile()
        runBlocking { prefs.setMaxTokens(maxTokens) }
        rule.onNodeWithText("对话测试").performClick()
        rule.waitShown("✅ gemma4-e2b")
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * Clicks the attach button, then hands the file back as the picker's result.
     */
    private fun pick(description: String, file: File) {
        rule.onNodeWithContentDescription(description).performClick()
        rule.activity.returnPicked(file)
    }

    /**
     * Starting a new conversation puts the current one into chat_history.json. The wait passes
     * once the only saved conversation ends in a message marked as an error.
     */
    private fun waitLastReplySavedAsError() {
        rule.onNodeWithContentDescription("新对话").performClick()
        rule.waitUntil(5_000) { loadHistory(File(app.filesDir, "chat_history.json")).values.single().messages.last().isError }
    }

    @Test
    fun theSelectedModelLoadsUnloadsAndLoadsAgain() {
        modelFile("mine.litertlm")
        open()
        // Unloading asks for confirmation, hence the second click on the dialog's button.
        rule.onNodeWithContentDescription("卸载模型").performClick()
        rule.onNodeWithText("卸载").performClick()
        rule.waitShown("⚪ gemma4-e2b 未加载")
        rule.onNodeWithText("加载模型").performClick()
        rule.waitShown("✅ gemma4-e2b")
        // Changing only the stored selection is enough to load the new file. A name with no file
        // behind it shows the missing-file message instead.
        runBlocking { prefs.setSelectedModel("mine.litertlm") }
        rule.waitShown("✅ mine.litertlm")
        runBlocking { prefs.setSelectedModel("gone.litertlm") }
        rule.waitShown("模型文件不存在")
    }

    @Test
    fun aReplyStreamsInWithItsMetricsAndAnInferenceErrorShowsInline() {
        open(maxTokens = 8)
        // Send with an empty field must not start a reply, so no '…' node may appear.
        rule.onNodeWithContentDescription("发送").performClick()
        assertEquals(0, rule.count("…"))
        send("hello local model")
        // times = 2 because the text shows once as the user's message and once as the echoed
        // reply.
        rule.waitShown("hello local model", times = 2)
        // With a limit of 8: three words go in, three are echoed back, and the context reads 3 of
        // 8.
        rule.onNodeWithText("3+3 tokens · 上下文 3/8", substring = true).assertExists()
        // The history already holds 3 + 3 tokens, so three more words make 9. That is past the
        // limit of 8, and the reply turns into an inline inference error.
        send("too long now")
        rule.waitShown("⚠️ 推理错误")
        waitLastReplySavedAsError()
    }

    @Test
    fun pickedAttachmentsGoOutWithTheText() {
        open()
        pick("图片", File(app.cacheDir, "cat.png").apply { writeBytes(ByteArray(5)) })
        pick("音频", File(app.cacheDir, "meow.wav").apply { writeBytes(ByteArray(7)) })
        // Index 1 is the second chip, the audio file, so only the image goes out.
        rule.onAllNodesWithContentDescription("移除")[1].performClick()
        rule.onNodeWithText("音频").assertDoesNotExist()
        send("look")
        // The echoed reply begins with a note of the attached image and its size of 5 bytes. This
        // shows the attachment reached the engine together with the text, and sending clears the
        // chip row.
        rule.waitShown("[image 5 bytes] look")
        rule.onNodeWithText("图片").assertDoesNotExist()
        // The file is deleted right after it is picked, so this send fails with the general error
        // label rather than the inference one. That reply is still saved as an error.
        pick("图片", File(app.cacheDir, "gone.png").apply { writeBytes(ByteArray(1)); delete() })
        send("again")
        rule.waitShown("⚠️ 错误")
        waitLastReplySavedAsError()
    }

    @Test
    fun theSavedSystemPromptIsUsedByTheNextConversation() {
        // With a limit of 5, the first 'hi' costs 1 + 1 and a second 'hi' one more, 3 in all,
        // which fits. The error after saving can only come from the four words of the new prompt
        // being added.
        open(maxTokens = 5)
        send("hi")
        rule.waitShown("hi", times = 2)
        rule.onNodeWithContentDescription("编辑提示词").performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("you are a cat")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("系统提示词: you are a cat").assertExists()
        // The dialog's save must reach the stored preference, not just the label.
        rule.waitSaved(prefs.systemPrompt, "you are a cat")
        send("hi")
        rule.waitShown("⚠️ 推理错误")
    }

    @Test
    fun conversationsAreSavedSearchedLoadedAndDeleted() {
        open()
        send("first talk")
        rule.waitShown("first talk", times = 2)
        // Moves the main looper's clock on by a second, so work the screen delayed on the main
        // thread runs before the conversation is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.onNodeWithContentDescription("新对话").performClick()
        assertEquals(0, rule.count("first talk"))
        send("second talk")
        rule.waitShown("second talk", times = 2)
        // Leaving the tab and coming back shows that the history survives navigation.
        rule.onNodeWithText("模型管理").performClick()
        rule.onNodeWithText("对话测试").performClick()
        rule.onNodeWithContentDescription("历史").performClick()
        // The search field filters by text, so 'second' hides the first conversation.
        rule.onNode(hasSetTextAction()).performTextReplacement("second")
        rule.onNodeWithText("second talk").assertExists()
        assertEquals(0, rule.count("first talk"))
        rule.onNodeWithContentDescription("清除").performClick()
        rule.onNodeWithText("first talk").performClick()
        rule.waitShown("first talk", times = 2)
        rule.onNodeWithContentDescription("历史").performClick()
        // The test expects the first row at this point to be 'second talk'. Recreating the
        // activity then proves the deletion was written out, not just hidden.
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithContentDescription("历史").performClick()
        rule.onNodeWithText("first talk").assertExists()
        assertEquals(0, rule.count("second talk"))
    }
}
