package com.selsavex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.selsavex.app.service.FloatingWindowManager
import com.selsavex.app.ui.screen.ChatTestScreen
import com.selsavex.app.ui.screen.DashboardScreen
import com.selsavex.app.ui.screen.ModelManagerScreen

/** The app's start: the dashboard, the chat test and the model manager, one tab each. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FloatingWindowManager.init(this)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    var tab by rememberSaveable { mutableIntStateOf(0) }
                    Column {
                        TabRow(selectedTabIndex = tab) {
                            listOf("仪表盘", "对话测试", "模型管理").forEachIndexed { index, title ->
                                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
                            }
                        }
                        Box(Modifier.weight(1f)) {
                            when (tab) {
                                0 -> DashboardScreen()
                                1 -> ChatTestScreen()
                                else -> ModelManagerScreen()
                            }
                        }
                    }
                }
            }
        }
    }
}
