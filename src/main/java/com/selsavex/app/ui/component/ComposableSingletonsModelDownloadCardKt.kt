/*
 * Holds the model download card's fixed labels and MoreVert icon as shared composable lambdas.
 * editButtonText, cancelText and mirrorText take a RowScope receiver, and the other three take
 * none.
 */
package com.selsavex.app.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * ModelDownloadCard 组件的 Composable lambda 单例。
 * 无状态的 composable lambda 提取为单例，避免每次重组创建新实例。
 */
internal object ComposableSingletonsModelDownloadCardKt {

    /**
     * It uses the small label style to keep the emoji compact in its row.
     */
    val editButtonText: @Composable RowScope.() -> Unit = {
        Text("✏️", style = MaterialTheme.typography.labelSmall)
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * The icon is fixed at 20 dp, smaller than the 24 dp Material icon default.
     */
    val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "更多操作", modifier = Modifier.size(20.dp))
    }

    val exportText: @Composable () -> Unit = {
        Text("导出")
    }

    /**
     * The error color comes from MaterialTheme at composition, so this label follows the theme.
     */
    val deleteText: @Composable () -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.error)
    }

    /**
     * It shares labelSmall with editButtonText, so both row labels render at the same text size.
     */
    val mirrorText: @Composable RowScope.() -> Unit = {
        Text("🌏 国内镜像", style = MaterialTheme.typography.labelSmall)
    }
}
