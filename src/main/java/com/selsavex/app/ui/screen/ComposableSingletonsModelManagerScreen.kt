/*
 * Holds fixed composable lambdas used as slot content on a model management screen: a refresh
 * icon, the import button's icon-and-text row, a name dialog's title and field label, and the save
 * and cancel button text. Each is one stored value on an object, so every caller reuses the same
 * lambda instance rather than building a new one.
 */
package com.selsavex.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsModelManagerScreen {
    /**
     * The content description lets accessibility services announce this icon-only control.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "重新扫描")
    }

    /**
     * The RowScope receiver fits a button's content slot; the icon has no description because the
     * text beside it carries the meaning.
     */
    internal val importModelButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.FileDownload,
            null,
            Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text("导入模型")
    }

    internal val customNameTitle: @Composable () -> Unit = {
        Text("✏️ 自定义模型名称")
    }

    internal val modelNameLabel: @Composable () -> Unit = {
        Text("模型名称")
    }

    /**
     * Save and cancel also take RowScope so they can be passed straight into button content slots.
     */
    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
