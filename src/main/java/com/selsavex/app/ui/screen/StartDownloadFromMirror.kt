/*
 * Starts a model download from its mirror URL as a no-argument callback, but only once a storage
 * check passes. On success the download id is stored under the model id and the model joins the
 * downloading set, the state RemoveDownloadAction reads to cancel it.
 */
package com.selsavex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.selsavex.app.model.DownloadedModel
import com.selsavex.app.model.ModelDownloader
import com.selsavex.app.model.ModelRepository

class StartDownloadFromMirror(
    private val model: DownloadedModel,
    private val downloader: ModelDownloader,
    private val repo: ModelRepository,
    private val modelId: String,
    private val storageWarning: MutableState<String?>,
    private val downloadIdsMap: MutableState<Map<String, Long>>,
    private val downloadingIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Model size plus 1 GB of headroom
        val requiredBytes = model.modelInfo.sizeBytes + 1_000_000_000L
        val availableBytes = downloader.checkStorageSpace(requiredBytes)
        // A negative result means too little space; for example, a 2,000,000,000-byte model asks
        // for 3,000,000,000 bytes.
        if (availableBytes < 0) {
            storageWarning.value = "⚠️ 手机肚肚装不下啦！还需要 ${model.modelInfo.sizeGb} + 1GB 的空间哦喵~"
        } else {
            storageWarning.value = null
            val dest = repo.getModelFile(modelId)
            val dlId = downloader.startDownload(model.modelInfo, dest, model.modelInfo.mirrorUrl)
            downloadIdsMap.value = downloadIdsMap.value + (modelId to dlId)
            downloadingIds.value = downloadingIds.value + modelId
        }
    }
}
