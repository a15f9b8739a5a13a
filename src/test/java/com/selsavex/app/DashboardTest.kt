/*
 * Exercises the dashboard: starting and stopping the API server from its buttons, showing and
 * copying a start error, saving each setting, asking for the overlay permission, and the request
 * log and statistics. ApiServerService.state is static and outlives a single test, so setUp()
 * resets it and picks a free port every time. Requests go to that real port over HTTP. The screen
 * is checked through the counts it shows and the JSON log file the service writes.
 */
package com.selsavex.app

import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.selsavex.app.service.ApiServerService
import com.selsavex.app.service.ServerState
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J2, J4 to J8 on the dashboard. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Set per test to a port that was free at setup time.
     */
    private var port = 0
    /**
     * The file each request is appended to; the statistics are rebuilt from it when the activity
     * starts.
     */
    private val logFile get() = File(app.filesDir, "api_log.json")

    @Before
    fun setUp() {
        // Clears the running flag, error and logs left by an earlier test in the same process.
        ApiServerService.state.value = ServerState()
        port = freePort()
        runBlocking { prefs.setServerPort(port) }
    }

    /**
     * The button only asks for the service. startRequestedService() then brings it up and returns
     * its controller, which a test destroys later.
     */
    private fun startServer() = rule.onNodeWithText("启动服务").performClick().let { startRequestedService() }

    @Test
    fun theStartButtonServesUntilTheStopButtonAndAFailedStartShowsItsError() {
        val model = modelFile()
        val service = startServer()
        // The running label names the port and the selected model's id.
        rule.waitShown("🟢 运行中 · 端口 $port · gemma4-e2b")
        // Clicking this label must stop the service, as the stopped-service record confirms.
        // destroy() then completes the shutdown that the stop requested.
        rule.onNodeWithText("\u62b1\u62b1\uff01\u5b83\u8981\u4f11\u606f\u5566~").performClick()
        assertNotNull(shadowOf(app).nextStoppedService)
        service.destroy()
        // Without the model file the second start fails. The stored error must then appear
        // verbatim and be placed on the clipboard by the button clicked next.
        model.delete()
        startServer()
        val error = ApiServerService.state.value.error!!
        rule.onNodeWithText(error).assertExists()
        rule.onNodeWithContentDescription("\u590d\u5236\u9519\u8bef\u4fe1\u606f").performClick()
        assertEquals(error, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun settingsAreSavedAndAPortThatIsNotANumberIsNot() {
        // '80a' is not a number, so the port must keep its value. The idle-timeout edit made after
        // it is waited on first, so a save of the bad port, had one happened, would already be
        // visible.
        rule.onNode(hasSetTextAction() and hasText("端口")).performTextReplacement("80a")
        rule.onNode(hasSetTextAction() and hasText("空闲卸载", substring = true)).performTextReplacement("5")
        rule.waitSaved(prefs.idleTimeoutMin, 5)
        assertEquals(port, runBlocking { prefs.port.first() })
        rule.onNode(hasSetTextAction() and hasText("端口")).performTextReplacement("9090")
        rule.waitSaved(prefs.port, 9090)
        // The switches and the slider sit lower in the scrolling form, so each is scrolled into
        // view before it is used.
        rule.onNodeWithText("保持唤醒").performScrollTo().performClick()
        rule.waitSaved(prefs.keepAlive, true)
        // The first node with a progress action is the temperature slider. Setting 1.5 stores 1.5,
        // and the label shows it to two decimals.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        rule.waitSaved(prefs.temperature, 1.5f)
        rule.onNodeWithText("GPU").performScrollTo().performClick()
        rule.waitSaved(prefs.backend, "GPU")
        rule.onNodeWithText("温度: 1.50").assertExists()
    }

    @Test
    fun theFloatingWindowSwitchAsksForTheOverlayPermission() {
        // Turning the switch on saves it even before permission is granted. The label clicked next
        // then opens the overlay settings page for this package.
        rule.onNodeWithText("悬浮窗").performScrollTo().performClick()
        rule.waitSaved(prefs.floatingWindow, true)
        rule.onNodeWithText("\u53bb\u6388\u6743").performScrollTo().performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun requestsJoinTheLogOnceEachAndTheViewerClearsIt() {
        modelFile()
        startServer()
        // Two requests are sent. The chat body has two words, so the counters read two prompt
        // tokens and two completion tokens.
        http(port, "GET", "/v1/models")
        http(port, "POST", "/v1/chat/completions", chatBody("one two"))
        rule.waitShown("请求数: 2")
        rule.onNodeWithText("Prompt tokens: 2 · Completion tokens: 2").assertExists()
        rule.onNodeWithText("对话测试").performClick()
        // This request is sent while another tab is showing, yet it still counts once the
        // dashboard returns. The file then holds exactly three entries, one per request.
        http(port, "GET", "/v1/other")
        rule.onNodeWithText("仪表盘").performClick()
        rule.waitShown("请求数: 3")
        assertEquals(3, JSONArray(logFile.readText()).length())

        // The viewer lists each path. Opening one shows its detail, which for an unknown path
        // contains the not-found response.
        rule.onNodeWithText("查看全部日志").performScrollTo().performClick()
        rule.onNodeWithText("/v1/other").performClick()
        rule.onNodeWithText("Not found: GET /v1/other", substring = true).assertExists()
        rule.onNodeWithText("关闭").performClick()
        // Clearing needs confirmation, and it empties both the viewer count and the file.
        rule.onNodeWithContentDescription("清空日志").performClick()
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("请求日志 (0)").assertExists()
        assertEquals("[]", logFile.readText())
    }

    @Test
    fun statisticsComeFromTheNewest1000SavedEntriesAndReset() {
        // Writes 1200 entries whose timestamps and latencies both run 1 to 1200. Only the newest
        // 1000, 201 to 1200, count, so the mean is (201 + 1200) / 2 = 700.5, shown as 700 ms.
        val entries = (1..1200).map {
            JSONObject(mapOf("timestamp" to it, "method" to "GET", "path" to "/", "statusCode" to 200, "elapsedMs" to it, "promptTokens" to 1))
        }
        logFile.writeText(JSONArray(entries).toString())
        // Recreating the activity makes the dashboard read the file written above.
        rule.activityRule.scenario.recreate()
        rule.waitShown("请求数: 1000")
        rule.onNodeWithText("平均延迟: 700 ms").assertExists()
        // Resetting goes through the icon, a dialog button and a confirming clear. It zeroes the
        // count and leaves an empty JSON array in the file.
        rule.onNodeWithContentDescription("重置统计").performScrollTo().performClick()
        rule.onNodeWithText("重置统计").performClick()
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("请求数: 0").assertExists()
        assertEquals("[]", logFile.readText())
    }
}
