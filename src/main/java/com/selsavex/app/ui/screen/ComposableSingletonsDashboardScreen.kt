/*
 * Keeps fixed pieces of dashboard UI as composable lambdas stored once in an object, so callers
 * can pass the same instances into slot parameters instead of building new lambdas on each
 * recomposition. Lambdas with a RowScope receiver fit button content slots, the ColumnScope one
 * fits a column-shaped container such as a card body, and the plain ones fit icon, title or text
 * slots. None of them holds state. Colors and type styles are read from MaterialTheme when each
 * lambda runs, so they follow whichever theme encloses the call site.
 */
package com.selsavex.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selsavex.app.service.FloatingWindowManager

// Shared, state-free composable content used by the dashboard screen.
internal object ComposableSingletonsDashboardScreen {

    /**
     * Serves as the label for the permission button below. permissionWarningContent reads it only
     * when that lambda composes, so the order of declarations here does not matter.
     */
    internal val requestPermissionButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u53bb\u6388\u6743")
    }

    // Card body shown when the floating window is enabled but the overlay permission is missing.
    internal val permissionWarningContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(14.dp)) {
            // Centering vertically keeps the emoji glyph and the titleSmall heading level, even
            // though they use different type styles.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("\u26a0\ufe0f", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(8.dp))
                Text(
                    "\u60ac\u6d6e\u7a97\u6743\u9650\u672a\u5f00\u542f",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            Spacer(Modifier.height(4.dp))
            // Alpha 0.85 dims the body text slightly below the heading while keeping the
            // error-container color.
            Text(
                "\u5df2\u5f00\u542f\u60ac\u6d6e\u7a97\u529f\u80fd\u4f46\u7f3a\u5c11\u300c\u663e\u793a\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u5c42\u300d\u6743\u9650\uff0c\u60ac\u6d6e\u7a97\u65e0\u6cd5\u663e\u793a\u3002",
                color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(10.dp))
            // A click calls FloatingWindowManager.requestOverlayPermission. The error content
            // color matches the button to the warning card.
            OutlinedButton(
                onClick = { FloatingWindowManager.requestOverlayPermission() },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                content = requestPermissionButtonContent
            )
        }
    }

    /**
     * The icon has no content description because the text next to it already labels the button.
     */
    internal val stopButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Stop, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("\u62b1\u62b1\uff01\u5b83\u8981\u4f11\u606f\u5566~")
    }

    /**
     * Drawn at 16 dp and 60% alpha in the error-container color, which makes it larger and
     * stronger than resetIcon's 14 dp at 40% on the surface-variant color.
     */
    internal val copyErrorIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = "\u590d\u5236\u9519\u8bef\u4fe1\u606f",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.6f)
        )
    }

    internal val resetIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "\u91cd\u7f6e\u7edf\u8ba1",
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
        )
    }

    /**
     * Error-colored text marks clearing as the destructive choice, set against the plain
     * cancelButtonText.
     */
    internal val clearButtonText: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7a7a", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val resetText: @Composable () -> Unit = {
        Text("\u91cd\u7f6e\u7edf\u8ba1")
    }

    /**
     * The embedded newline makes the message render as two lines.
     */
    internal val clearConfirmMessage: @Composable () -> Unit = {
        Text("\u786e\u5b9a\u8981\u6e05\u7a7a\u6240\u6709\u5386\u53f2\u7edf\u8ba1\u6570\u636e\u5417\uff1f\n\u6b64\u64cd\u4f5c\u4e0d\u53ef\u64a4\u9500\u3002")
    }
}
