/*
 * Cancels a model's download as a no-argument callback: it looks up the download id recorded at
 * start, removes that download, and discards a file shorter than the expected size.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.selsavex.app.model.DownloadedModel
import com.selsavex.app.model.ModelDownloader
import com.selsavex.app.model.ModelRepository

class RemoveDownloadAction(
    private val modelId: String,
    private val downloader: ModelDownloader,
    private val repo: ModelRepository,
    private val model: DownloadedModel,
    private val downloadIdsMap: MutableState<Map<String, Long>>,
    private val downloadingIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val dlId = downloadIdsMap.value[modelId]
        if (dlId != null) {
            downloader.removeDownload(dlId)
            // Discard a partially downloaded file
            val file = repo.getModelFile(modelId)
            if (file.exists() && file.length() < model.modelInfo.sizeBytes) {
                file.delete()
            }
        }
        // This runs even when no download id is recorded, so the model always leaves the
        // downloading set.
        downloadingIds.value = downloadingIds.value - modelId
    }
}
