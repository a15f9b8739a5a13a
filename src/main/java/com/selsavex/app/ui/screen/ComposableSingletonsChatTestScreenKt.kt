/*
 * Holds reusable Compose content lambdas as fields of one object, each a text label, placeholder
 * or icon with fixed text, size and sometimes a tint. Because every field is created once when the
 * object initializes, each read returns the same lambda instance, so a caller passes an unchanged
 * slot value on every recomposition. Fields typed with a RowScope receiver fit row-scoped slots
 * such as button content; the others fit plain title, placeholder and icon slots. No mutable state
 * is shared and the fields can be read in any order.
 */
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
internal object ComposableSingletonsChatTestScreenKt {
    /**
     * The RowScope receiver lets this be passed directly as a button's content slot, unlike the
     * plain lambdas below.
     */
    internal val promptCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = "搜索历史对话…")
    }

    internal val searchIcon: @Composable () -> Unit = {
        Text(text = "🔍")
    }

    internal val inputPlaceholder: @Composable () -> Unit = {
        Text(text = "来和本地AI聊天吧...")
    }

    /**
     * The error color is read from MaterialTheme each time the lambda composes, not when the
     * object is created, so it follows whichever theme is current.
     */
    internal val unloadConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = "卸载", color = MaterialTheme.colorScheme.error)
    }

    internal val promptSaveText: @Composable RowScope.() -> Unit = {
        Text(text = "保存")
    }

    /**
     * This is the same label as promptCancelText but a distinct instance.
     */
    internal val unloadCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val unloadTitle: @Composable () -> Unit = {
        Text(text = "卸载模型")
    }

    internal val systemPromptTitle: @Composable () -> Unit = {
        Text(text = "⚙\uFE0F 系统提示词")
    }

    internal val systemPromptPlaceholder: @Composable () -> Unit = {
        Text(text = "例如: 你是一只小猫AI助手…")
    }

    /**
     * This has the same icon, description and size as removeAudioIcon, but it is a separate
     * instance, so the two are not the same object.
     */
    internal val removeImageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "移除",
            modifier = Modifier.size(12.dp)
        )
    }

    /**
     * Editing this icon's size or description leaves removeImageIcon unchanged, because the two
     * are defined independently.
     */
    internal val removeAudioIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "移除",
            modifier = Modifier.size(12.dp)
        )
    }

    internal val backButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "返回")
    }

    /**
     * The 14dp size is shared with the new-conversation, unload and edit-prompt icons.
     */
    internal val historyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.History,
            contentDescription = "历史",
            modifier = Modifier.size(14.dp)
        )
    }

    internal val newConversationIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "新对话",
            modifier = Modifier.size(14.dp)
        )
    }

    /**
     * This uses the same Close vector as the removal icons but at 16dp, with its own content
     * description, so accessibility services announce a different action.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "清除",
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * The tint is the theme error color at 70% opacity, for example an opaque red drawn at alpha
     * 0.7; unloadIcon uses 0.6 for a slightly fainter tint.
     */
    internal val deleteRecordIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "删除",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
        )
    }

    /**
     * The auto-mirrored Send vector flips horizontally in right-to-left layouts, so the arrow
     * points in the reading direction.
     */
    internal val sendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "发送",
            modifier = Modifier.size(20.dp)
        )
    }

    internal val unloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "卸载模型",
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.6f)
        )
    }

    internal val editPromptIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "编辑提示词",
            modifier = Modifier.size(14.dp)
        )
    }

    /**
     * At 22dp with the onSurfaceVariant tint, this and pickAudioIcon are the largest icons here
     * apart from sendIcon's 20dp, and they are muted against the surface.
     */
    internal val pickImageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AddPhotoAlternate,
            contentDescription = "图片",
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val pickAudioIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Audiotrack,
            contentDescription = "音频",
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
