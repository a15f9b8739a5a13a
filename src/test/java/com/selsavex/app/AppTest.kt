/*
 * Checks that the launcher intent resolves to MainActivity, and that each of its three tabs opens
 * to a screen that can be recognised. The Compose rule launches the activity. show() switches tabs
 * and prints what is on screen, and each assertion looks for one label that belongs only to that
 * tab.
 */
package com.selsavex.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1, and the README's start: the launcher starts MainActivity, which reaches its three screens and prints them. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the tab label, then prints every text and content description, so the log shows what
     * each screen holds even when nothing fails.
     */
    private fun show(tab: String) {
        rule.onNodeWithText(tab).performClick()
        // A matcher that accepts every node, run on the unmerged tree, reaches each child's own
        // text instead of only the merged parents.
        val shown = rule.onAllNodes(SemanticsMatcher("shown") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
        println("[$tab] " + shown.joinToString(" | "))
    }

    @Test
    fun theLauncherStartsMainActivityWithItsThreeScreens() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Intent.ACTION_MAIN, launch.action)
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        show("仪表盘")
        rule.onNodeWithText("API 服务").assertExists()
        show("对话测试")
        rule.onNodeWithText("系统提示词: （无）").assertExists()
        show("模型管理")
        rule.onNodeWithText("✅ Gemma 4 E2B").assertExists()
    }
}
