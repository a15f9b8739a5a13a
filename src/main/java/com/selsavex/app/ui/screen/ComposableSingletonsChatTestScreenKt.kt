package com.selsavex.app.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas (labels, placeholders and icons) used by the chat test screen.
internal object `ComposableSingletons$ChatTestScreenKt` {
    /**
     * The object builds this lambda once and keeps it in a property, so every caller that passes
     * it as a slot gets the same instance on each recomposition. Its RowScope receiver means it
     * only fits slots declared as RowScope content.
     */
    private val lambda_6066438: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    private val lambda_555747070: @Composable () -> Unit = {
        Text(text = "搜索历史对话…")
    }

    private val lambda_1595736065: @Composable () -> Unit = {
        Text(text = "🔍")
    }

    private val lambda_2084135111: @Composable () -> Unit = {
        Text(text = "来和本地AI聊天吧...")
    }

    /**
     * colorScheme is read each time the lambda runs, not when it is stored, so the error color
     * follows the theme in effect where the lambda is composed.
     */
    private val lambda_1376074748: @Composable RowScope.() -> Unit = {
        Text(text = "卸载", color = MaterialTheme.colorScheme.error)
    }

    private val lambda_1120793798: @Composable RowScope.() -> Unit = {
        Text(text = "保存")
    }

    /**
     * This is the same label as lambda_6066438 but a distinct instance.
     */
    private val lambda_831974408: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    private val lambda_182042123: @Composable () -> Unit = {
        Text(text = "卸载模型")
    }

    private val lambda_307621203: @Composable () -> Unit = {
        Text(text = "⚙\uFE0F 系统提示词")
    }

    private val lambda_2059593757: @Composable () -> Unit = {
        Text(text = "例如: 你是一只小猫AI助手…")
    }

    /**
     * This has the same icon, description and size as lambda_1368675996, but it is a separate
     * instance, so the two are not the same object.
     */
    private val lambda_1535383312: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "移除",
            modifier = Modifier.size(12.dp)
        )
    }

    private val lambda_1368675996: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "移除",
            modifier = Modifier.size(12.dp)
        )
    }

    private val lambda_1582289469: @Composable RowScope.() -> Unit = {
        Text(text = "返回")
    }

    private val lambda_536153605: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.History,
            contentDescription = "历史",
            modifier = Modifier.size(14.dp)
        )
    }

    private val lambda_786254884: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "新对话",
            modifier = Modifier.size(14.dp)
        )
    }

    private val lambda_769457863: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "清除",
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * Alpha 0.7f makes the error tint 70% opaque. The unload icon below uses a lighter 0.6f.
     */
    private val lambda_897530971: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "删除",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
        )
    }

    private val lambda_907616174: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "发送",
            modifier = Modifier.size(20.dp)
        )
    }

    private val lambda_1036356163: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "卸载模型",
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.6f)
        )
    }

    private val lambda_855706908: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "编辑提示词",
            modifier = Modifier.size(14.dp)
        )
    }

    /**
     * Both media icons use 22.dp and the onSurfaceVariant tint so they match as a pair.
     */
    private val lambda_643737428: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AddPhotoAlternate,
            contentDescription = "图片",
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    private val lambda_321907171: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Audiotrack,
            contentDescription = "音频",
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Each internal getter only returns the stored private lambda. It never builds a new one per
     * call.
     */
    internal val `lambda$6066438`: @Composable RowScope.() -> Unit
        get() = lambda_6066438

    internal val `lambda$555747070`: @Composable () -> Unit
        get() = lambda_555747070

    /**
     * The internal names keep a minus sign that the private names lack. For example,
     * lambda$-1595736065 returns lambda_1595736065, so match the pairs by their digits.
     */
    internal val `lambda$-1595736065`: @Composable () -> Unit
        get() = lambda_1595736065

    internal val `lambda$2084135111`: @Composable () -> Unit
        get() = lambda_2084135111

    internal val `lambda$-1376074748`: @Composable RowScope.() -> Unit
        get() = lambda_1376074748

    internal val `lambda$-1120793798`: @Composable RowScope.() -> Unit
        get() = lambda_1120793798

    internal val `lambda$-831974408`: @Composable RowScope.() -> Unit
        get() = lambda_831974408

    internal val `lambda$182042123`: @Composable () -> Unit
        get() = lambda_182042123

    internal val `lambda$307621203`: @Composable () -> Unit
        get() = lambda_307621203

    internal val `lambda$-2059593757`: @Composable () -> Unit
        get() = lambda_2059593757

    internal val `lambda$1535383312`: @Composable () -> Unit
        get() = lambda_1535383312

    internal val `lambda$-1368675996`: @Composable () -> Unit
        get() = lambda_1368675996

    internal val `lambda$1582289469`: @Composable RowScope.() -> Unit
        get() = lambda_1582289469

    internal val `lambda$536153605`: @Composable () -> Unit
        get() = lambda_536153605

    internal val `lambda$786254884`: @Composable () -> Unit
        get() = lambda_786254884

    internal val `lambda$-769457863`: @Composable () -> Unit
        get() = lambda_769457863

    internal val `lambda$-897530971`: @Composable () -> Unit
        get() = lambda_897530971

    internal val `lambda$907616174`: @Composable () -> Unit
        get() = lambda_907616174

    internal val `lambda$1036356163`: @Composable () -> Unit
        get() = lambda_1036356163

    internal val `lambda$855706908`: @Composable () -> Unit
        get() = lambda_855706908

    internal val `lambda$-643737428`: @Composable () -> Unit
        get() = lambda_643737428

    internal val `lambda$321907171`: @Composable () -> Unit
        get() = lambda_321907171
}
