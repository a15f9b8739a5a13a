package com.selsavex.app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.selsavex.app.ui.component.ComposableSingletonsLogViewerKt as Labels

/** One request of the log: method, path, status and time taken. */
@Composable
fun LogEntryCard(entry: LogEntry, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Text(entry.method, fontWeight = FontWeight.Bold)
            Text(entry.path, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${entry.statusCode}",
                color = if (entry.statusCode < 400) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
            Text("${entry.elapsedMs}ms", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The whole request log, newest first as given, with each entry's detail and a way to clear it. */
@Composable
fun LogViewer(entries: List<LogEntry>, onBack: () -> Unit, onClear: () -> Unit) {
    val selectedEntry = remember { mutableStateOf<LogEntry?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Labels.backIcon)
            Text("请求日志 (${entries.size})", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = { confirmClear = true }, content = Labels.clearLogIcon)
        }
        val key = ItemKey({ System.identityHashCode(it) }, entries)
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val itemContent = LogFullScreenItem(entries, selectedEntry)
            items(entries.size, { key(it)!! }, ItemContentType(NullContentType, entries)) { itemContent(this, it) }
        }
    }
    selectedEntry.value?.let { entry ->
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(entry.timestamp))
        AlertDialog(
            onDismissRequest = { selectedEntry.value = null },
            title = { Text("${entry.method} ${entry.path}") },
            text = {
                Text(
                    "$time · ${entry.statusCode} · ${entry.elapsedMs}ms\n" +
                        "Tokens: ${entry.promptTokens} + ${entry.completionTokens}\n\n" +
                        "请求:\n${entry.requestBody}\n\n响应:\n${entry.responseSummary}",
                    Modifier.verticalScroll(rememberScrollState())
                )
            },
            confirmButton = { TextButton(onClick = { selectedEntry.value = null }, content = Labels.closeButtonText) },
        )
    }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = Labels.clearLogButtonText,
            confirmButton = {
                TextButton(onClick = { confirmClear = false; onClear() }, content = Labels.clearButtonText)
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = Labels.cancelButtonText) },
        )
    }
}
