/*
 * Holds fixed log viewer labels and icons as shared composable lambdas. clearButtonText,
 * cancelButtonText and closeButtonText take a RowScope receiver, while the other three take none,
 * so each fits a different kind of slot.
 */
package com.selsavex.app.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * LogViewer 组件的 Composable lambda 单例。
 * 对于无状态的 composable lambda（不捕获任何可变状态），将其提取为顶级单例对象，
 * 避免每次重组时创建新的 lambda 实例。
 */
internal object ComposableSingletonsLogViewerKt {

    /**
     * The error color is read from MaterialTheme each time this composes, so the shared lambda
     * still follows the active theme.
     */
    val clearButtonText: @Composable RowScope.() -> Unit = {
        Text("清空", color = MaterialTheme.colorScheme.error)
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    /**
     * The tint is the theme error color at 0.7 alpha, a muted form of the color clearButtonText
     * uses at full strength.
     */
    val clearLogIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteSweep, contentDescription = "清空日志", tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f))
    }

    /**
     * This lambda has no RowScope receiver, so it fits slots typed as a plain composable function.
     */
    val clearLogButtonText: @Composable () -> Unit = {
        Text("清空日志")
    }
}
