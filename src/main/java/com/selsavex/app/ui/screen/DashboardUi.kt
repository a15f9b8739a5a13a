/*
 * Shows the API server's state and controls, the server and generation settings, totals over the
 * request log, and its newest entries. The server state comes from the shared flow in
 * ApiServerService. Its in-memory log entries are merged into a log kept in api_log.json, which is
 * loaded once before any merge and rewritten whenever new entries arrive. The statistics and the
 * viewer read only this merged log, and clearing empties the server list, the cache and the file
 * together. Settings are written to AppPreferences as they change and read back from its flows.
 */
package com.selsavex.app.ui.screen

import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.selsavex.app.data.AppPreferences
import com.selsavex.app.service.ApiServerService
import com.selsavex.app.ui.component.LogEntry
import com.selsavex.app.ui.component.LogEntryCard
import com.selsavex.app.ui.component.LogViewer
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.selsavex.app.ui.screen.ComposableSingletonsDashboardScreen as Labels

/** The server, its settings, the generation settings, the statistics and the request log. */
@Composable
fun DashboardScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { AppPreferences(context) }
    // This is a shared state flow, so starts, stops, errors and new entries reported by the
    // service all recompose the screen.
    val server by ApiServerService.state.collectAsState()
    val logFile = remember { File(context.filesDir, "api_log.json") }
    val cachedLog = remember { mutableStateOf<List<LogEntry>>(emptyList()) }
    var logLoaded by remember { mutableStateOf(false) }
    var showViewer by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The cache is filled from the file before logLoaded allows merging, so an early merge
        // cannot be overwritten by a late load.
        LoadCachedLog(logFile, cachedLog).invoke()
        logLoaded = true
    }
    // The server's entries join the saved log once each, those served while another screen was shown too.
    LaunchedEffect(logLoaded, server.logs) {
        // Merging waits for the file; this effect runs again when logLoaded becomes true.
        if (!logLoaded) return@LaunchedEffect
        // Entries are compared with equals, so one already saved is never added twice. For
        // example, 3 saved entries and server logs holding those 3 plus 1 more append only the 1.
        val new = server.logs.filter { it !in cachedLog.value }
        if (new.isNotEmpty()) {
            cachedLog.value += new
            // After each merge the whole file is rewritten with the full list.
            SaveCachedLog(logFile, cachedLog).invoke()
        }
    }
    // All three copies are cleared together. If the server list kept its entries, the merge effect
    // above would add them back.
    val clearLog: () -> Unit = {
        ApiServerService.state.update { it.copy(logs = emptyList()) }
        cachedLog.value = emptyList()
        scope.launch { ClearLogFile(logFile).invoke() }
    }
    if (showViewer) {
        // The viewer receives the log newest first, as a reversed view, and takes the whole screen
        // until it is closed.
        LogViewer(cachedLog.value.asReversed(), onBack = { showViewer = false }, onClear = clearLog)
        return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Section("API 服务") {
            Text(if (server.running) "🟢 运行中 · 端口 ${server.port} · ${server.modelId}" else "⚪ 已停止")
            if (server.running) {
                Button(onClick = { ApiServerService.stop(context) }, content = Labels.stopButtonContent)
            } else {
                Button(onClick = { ApiServerService.start(context) }) { Text("启动服务") }
            }
        }
        // This card appears only while the server reports an error; its button copies the full
        // text.
        server.error?.let { error ->
            val clipboard = LocalClipboardManager.current
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                    IconButton(onClick = { clipboard.setText(AnnotatedString(error)) }, content = Labels.copyErrorIcon)
                }
            }
        }
        ServerSettings(prefs)
        GenerationSettings(prefs)

        var menu by remember { mutableStateOf(false) }
        var confirmReset by remember { mutableStateOf(false) }
        val log = cachedLog.value
        Section("统计") {
            Box(Modifier.align(Alignment.End)) {
                IconButton(onClick = { menu = true }, content = Labels.resetIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = Labels.resetText, onClick = { menu = false; confirmReset = true })
                }
            }
            Text("请求数: ${log.size}")
            // The totals are recomputed from the whole cached log on every recomposition.
            Text("Prompt tokens: ${log.sumOf { it.promptTokens }} · Completion tokens: ${log.sumOf { it.completionTokens }}")
            // The average uses integer division and shows 0 for an empty log. For example, 1000 ms
            // over 3 requests shows 333 ms.
            Text("平均延迟: ${if (log.isEmpty()) 0 else log.sumOf { it.elapsedMs } / log.size} ms")
        }
        if (confirmReset) {
            AlertDialog(
                onDismissRequest = { confirmReset = false },
                text = Labels.clearConfirmMessage,
                confirmButton = { TextButton(onClick = { confirmReset = false; clearLog() }, content = Labels.clearButtonText) },
                dismissButton = { TextButton(onClick = { confirmReset = false }, content = Labels.cancelButtonText) },
            )
        }
        Section("请求日志") {
            TextButton(onClick = { showViewer = true }) { Text("查看全部日志") }
            // The five newest entries are shown newest first, and tapping any of them opens the
            // full viewer.
            log.takeLast(5).asReversed().forEach { LogEntryCard(it) { showViewer = true } }
        }
    }
}

@Composable
private fun ServerSettings(prefs: AppPreferences) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The port and floating-window states follow their preferences through collectors, while
    // keepAlive and the idle timeout are collected as state directly.
    val port = remember { mutableIntStateOf(8080) }
    val floatingWindowEnabled = remember { mutableStateOf(false) }
    val keepAlive by prefs.keepAlive.collectAsState(false)
    val idleTimeout by prefs.idleTimeoutMin.collectAsState(0)
    var canDrawOverlays by remember { mutableStateOf(Settings.canDrawOverlays(context)) }
    LaunchedEffect(Unit) {
        launch { prefs.port.collect(PortCollector(port)) }
        prefs.floatingWindow.collect(FloatingWindowCollector(floatingWindowEnabled))
    }
    // The overlay permission is checked again on every resume, so the warning reflects a
    // permission granted in system settings.
    LifecycleResumeEffect(Unit) {
        canDrawOverlays = Settings.canDrawOverlays(context)
        onPauseOrDispose { }
    }
    // The field text is keyed by the stored value, so it resets whenever the stored port changes.
    var portText by remember(port.intValue) { mutableStateOf(port.intValue.toString()) }
    var idleText by remember(idleTimeout) { mutableStateOf(idleTimeout.toString()) }
    Section("服务设置（启动时生效）") {
        // Every keystroke updates the text, but only text that parses as an Int is saved. For
        // example, "80a" stays on screen and the stored port does not change.
        OutlinedTextField(
            portText,
            { text -> portText = text; text.toIntOrNull()?.let { scope.launch { saveServerPort(prefs, it) } } },
            label = { Text("端口") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // The idle timeout in minutes follows the same rule: the text is kept, and it is saved
        // only when it parses.
        OutlinedTextField(
            idleText,
            { text -> idleText = text; text.toIntOrNull()?.let { scope.launch { saveIdleTimeout(prefs, it) } } },
            label = { Text("空闲卸载（分钟，0 = 从不）") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // The switch shows the stored value. A toggle only writes the preference, and the new
        // state comes back through the flow.
        LabeledSwitch("保持唤醒", keepAlive) { scope.launch { saveKeepAlive(prefs, it) } }
        LabeledSwitch("悬浮窗", floatingWindowEnabled.value) { scope.launch { saveFloatingWindow(prefs, it) } }
        if (floatingWindowEnabled.value && !canDrawOverlays) {
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                content = Labels.permissionWarningContent
            )
        }
    }
}

/**
 * Holds the sampling sliders, max tokens and a CPU or GPU choice. Values change locally while a
 * slider is dragged and are saved when the drag ends or when a backend chip is picked.
 */
@Composable
private fun GenerationSettings(prefs: AppPreferences) {
    val scope = rememberCoroutineScope()
    val temperature = remember { mutableFloatStateOf(0.7f) }
    // The label texts stay empty until loadSliderValues fills them from preferences.
    val tempText = remember { mutableStateOf("") }
    val topK = remember { mutableIntStateOf(40) }
    val topKText = remember { mutableStateOf("") }
    val topP = remember { mutableFloatStateOf(0.95f) }
    val topPText = remember { mutableStateOf("") }
    val maxTokens = remember { mutableIntStateOf(2048) }
    val maxTokensText = remember { mutableStateOf("") }
    val backend = remember { mutableStateOf("CPU") }
    LaunchedEffect(Unit) {
        loadSliderValues(prefs, temperature, tempText, topK, topKText, topP, topPText, maxTokens, maxTokensText, backend)
    }
    // Each save writes all five settings from the local states, not only the one that changed.
    val save: () -> Unit = { scope.launch { saveGenerationSettings(prefs, backend, temperature, topK, topP, maxTokens) } }
    Section("生成设置") {
        SettingSlider("温度", tempText.value, temperature.floatValue, 0f..2f, save) {
            temperature.floatValue = it
            // The value is shown with two decimals, so 0.7 shows as "0.70".
            tempText.value = "%.2f".format(it)
        }
        SettingSlider("Top-K", topKText.value, topK.intValue.toFloat(), 1f..100f, save) {
            // The slider is continuous, so Top-K is rounded; 40.6 becomes 41.
            topK.intValue = it.roundToInt()
            topKText.value = topK.intValue.toString()
        }
        SettingSlider("Top-P", topPText.value, topP.floatValue, 0f..1f, save) {
            topP.floatValue = it
            topPText.value = "%.2f".format(it)
        }
        SettingSlider("最大 Tokens", maxTokensText.value, maxTokens.intValue.toFloat(), 256f..8192f, save) {
            maxTokens.intValue = it.roundToInt()
            maxTokensText.value = maxTokens.intValue.toString()
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("后端")
            listOf("CPU", "GPU").forEach { name ->
                FilterChip(
                    selected = backend.value.equals(name, ignoreCase = true),
                    onClick = { backend.value = name; save() },
                    label = { Text(name) },
                )
            }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles. The Switch has no handler of its own, so a tap is handled once, by
    // the row.
    Row(Modifier.toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun SettingSlider(
    label: String,
    text: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onDone: () -> Unit,
    onChange: (Float) -> Unit,
) {
    Text("$label: $text")
    // onChange runs on every drag step and only updates state; onDone runs once, when the drag
    // ends, and does the saving.
    Slider(value = value, onValueChange = onChange, valueRange = range, onValueChangeFinished = onDone)
}
