package com.selsavex.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the launcher starts MainActivity, which reaches the dashboard, the chat test and the model manager. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheThreeScreens() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(Intent.ACTION_MAIN, launch.action)

        rule.onNodeWithText("API 服务").assertExists()
        println(rule.onRoot().printToString())
        rule.onNodeWithText("对话测试").performClick()
        rule.onNodeWithText("系统提示词", substring = true).assertExists()
        println(rule.onRoot().printToString())
        rule.onNodeWithText("模型管理").performClick()
        rule.onNodeWithText("Gemma 4 E2B", substring = true).assertExists()
        println(rule.onRoot().printToString())
    }
}
