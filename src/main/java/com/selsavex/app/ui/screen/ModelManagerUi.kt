/*
 * Lists the models known to ModelRepository with their selection, custom names and download state,
 * and shows disk usage for the models directory. Downloads are started through ModelDownloader;
 * their ids are kept in two state holders, and an effect polls progress every 500 ms until every
 * download has ended, rescanning when one finishes. Import and export copy files between the
 * models directory and documents picked through the system, on the IO dispatcher. The selection
 * and the custom names are read from AppPreferences flows and written back by the card actions.
 */
package com.selsavex.app.ui.screen

import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selsavex.app.data.AppPreferences
import com.selsavex.app.model.DownloadedModel
import com.selsavex.app.model.ModelDownloader
import com.selsavex.app.model.ModelRepository
import com.selsavex.app.ui.component.ModelDownloadCard
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.selsavex.app.ui.screen.ComposableSingletonsModelManagerScreen as Labels

/** The catalog and imported models: select, download, rename, export, delete and import. */
@Composable
fun ModelManagerScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { AppPreferences(context) }
    val repo = remember { ModelRepository(context) }
    val downloader = remember { ModelDownloader(context) }
    val models = remember { mutableStateOf<List<DownloadedModel>>(emptyList()) }
    val selectedModelId = remember { mutableStateOf("") }
    val customNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val storageWarning = remember { mutableStateOf<String?>(null) }
    val downloadIdsMap = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val downloadingIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    var progress by remember { mutableStateOf<Map<String, Float>>(emptyMap()) }
    val renameModelId = remember { mutableStateOf<String?>(null) }
    val renameText = remember { mutableStateOf("") }
    var disk by remember { mutableStateOf(DiskSnapshot()) }
    var exportModelId by remember { mutableStateOf<String?>(null) }
    // refresh re-reads the model list and the disk usage on the calling thread.
    val refresh = {
        models.value = repo.getAllModels()
        disk = diskSnapshot(repo.modelsDir)
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val source = exportModelId?.let { repo.getModelFile(it) }
        // A cancelled picker gives a null uri and nothing is written. Otherwise the whole file is
        // streamed on the IO dispatcher.
        if (uri != null && source != null) scope.launch(Dispatchers.IO) {
            context.contentResolver.openOutputStream(uri)?.use { out -> source.inputStream().use { it.copyTo(out) } }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            withContext(Dispatchers.IO) {
                // The name is the document's display name, else the uri's last path segment, else
                // a fixed default. A failed query falls back in the same way.
                val name = runCatching {
                    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { if (it.moveToFirst()) it.getString(0) else null }
                }.getOrNull() ?: uri.lastPathSegment ?: "model.litertlm"
                context.contentResolver.openInputStream(uri)?.use { input ->
                    File(repo.modelsDir, name.substringAfterLast('/')).outputStream().use { input.copyTo(it) }
                }
            }
            // After withContext, the list is rescanned so the imported file appears.
            refresh()
        }
    }

    LaunchedEffect(Unit) {
        refresh()
        launch { prefs.modelCustomNames.collect(CustomNamesCollector(customNames)) }
        prefs.selectedModel.collect(SelectedModelCollector(selectedModelId))
    }
    // Follows the running downloads; one that has ended leaves the set and the list is scanned again.
    LaunchedEffect(downloadingIds.value) {
        // The loop stops when the set is empty. The effect is keyed on the set, so assigning a new
        // set restarts it.
        while (downloadingIds.value.isNotEmpty()) {
            // A null progress, either from a missing download id or from the downloader, counts as
            // ended. For example, {a→5, b without an id} with progress(5)=0.4 gives {a:0.4} and
            // removes b.
            val now = downloadingIds.value.associateWith { id -> downloadIdsMap.value[id]?.let { downloader.progress(it) } }
            progress = now.mapNotNull { (id, p) -> p?.let { id to it } }.toMap()
            val ended = now.filterValues { it == null }.keys
            if (ended.isNotEmpty()) {
                downloadingIds.value -= ended
                refresh()
            }
            // The downloads are polled twice a second.
            delay(500)
        }
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("存储: 已用 ${disk.usedGbStr} / ${disk.totalGbStr} · 可用 ${disk.availGbStr} · 模型 ${disk.modelDirSize}",
                    Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                IconButton(onClick = refresh, content = Labels.refreshIcon)
            }
        }
        item { OutlinedButton(onClick = { importLauncher.launch(arrayOf("*/*")) }, content = Labels.importModelButtonContent) }
        storageWarning.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Items are keyed by model id, so a card keeps its state across refreshes.
        items(models.value, key = { it.modelInfo.id }) { model ->
            val modelId = model.modelInfo.id
            ModelDownloadCard(
                model = model,
                displayName = customNames.value[modelId] ?: model.modelInfo.name,
                isSelected = modelId == selectedModelId.value,
                progress = if (modelId in downloadingIds.value) progress[modelId] ?: 0f else null,
                onSelect = SelectModelAction(modelId, scope, selectedModelId, prefs),
                onDownload = StartDownloadFromUrl(model, downloader, repo, modelId, storageWarning, downloadIdsMap, downloadingIds),
                onMirrorDownload = StartDownloadFromMirror(model, downloader, repo, modelId, storageWarning, downloadIdsMap, downloadingIds),
                onCancel = {
                    RemoveDownloadAction(modelId, downloader, repo, model, downloadIdsMap, downloadingIds).invoke()
                    refresh()
                },
                onRename = RenameAction(modelId, model, renameModelId, customNames, renameText),
                onExport = {
                    exportModelId = modelId
                    exportLauncher.launch(repo.getModelFile(modelId).name)
                },
                onDelete = RemoveModelAction(repo, modelId, scope, selectedModelId, prefs, models),
            )
        }
    }
    // The dialog is shown while renameModelId is set. The typed name is captured before the id is
    // cleared and is then saved to preferences, which customNames follows through its collector.
    renameModelId.value?.let { modelId ->
        AlertDialog(
            onDismissRequest = { renameModelId.value = null },
            title = Labels.customNameTitle,
            text = { OutlinedTextField(renameText.value, { renameText.value = it }, label = Labels.modelNameLabel, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    val name = renameText.value
                    scope.launch { prefs.setModelCustomName(modelId, name) }
                    renameModelId.value = null
                }, content = Labels.saveButtonContent)
            },
            dismissButton = { TextButton(onClick = { renameModelId.value = null }, content = Labels.cancelButtonContent) },
        )
    }
}

/**
 * Sizes are in decimal gigabytes, and used space is total minus available. For example, 128e9
 * bytes in total with 40e9 available show 128.0GB total, 88.0GB used and 40.0GB available.
 */
private fun diskSnapshot(dir: File): DiskSnapshot {
    val stat = StatFs(dir.path)
    val total = stat.totalBytes / 1e9f
    val avail = stat.availableBytes / 1e9f
    // Only the directory's direct entries are summed, and a directory that cannot be listed counts
    // as zero.
    val models = dir.listFiles().orEmpty().sumOf { it.length() } / 1e9f
    return DiskSnapshot(total, total - avail, avail, "%.1fGB".format(total), "%.1fGB".format(total - avail),
        "%.1fGB".format(avail), "%.2fGB".format(models))
}
