/*
 * Tests the model manager tab: catalog and imported files, selection, downloads with a space
 * check, progress and cancel, custom names, deletion, export and import. Files are put on disk
 * with modelFile(), and picker results are handed back with returnPicked(). Downloads are queued
 * in Robolectric's DownloadManager shadow; the test reads its requests and sets their status and
 * sizes by hand to drive the screen. gemma is the first catalog entry, which is the model selected
 * when nothing else is.
 */
package com.selsavex.app

import android.app.DownloadManager
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.selsavex.app.model.ModelRepository
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** J14 to J20 on the model manager; downloads go to Robolectric's DownloadManager. */
@RunWith(RobolectricTestRunner::class)
class ModelManagerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val gemma = ModelRepository.CATALOG[0]

    private fun open() = rule.onNodeWithText("模型管理").performClick()

    /**
     * Opens the overflow menu, then picks an item by its label.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("更多操作").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun listsTheCatalogAndImportedModelsAndSelectsOne() {
        modelFile("mine.litertlm")
        open()
        // The first catalog model shows as selected, with its size and a not-downloaded state.
        rule.onNodeWithText("✅ Gemma 4 E2B").assertExists()
        rule.onNodeWithText("2.58GB · 未下载").assertExists()
        // A file added after the screen opened shows only after a rescan.
        modelFile("late.litertlm")
        rule.onNodeWithContentDescription("重新扫描").performClick()
        rule.onNodeWithText("late.litertlm").performClick()
        rule.waitSaved(prefs.selectedModel, "late.litertlm")
        rule.onNodeWithText("✅ late.litertlm").assertExists()
        rule.onNodeWithText("mine.litertlm").assertExists()
    }

    @Test
    fun aDownloadNeedsSpaceShowsItsProgressAndACancelRemovesOnlyAPartialFile() {
        val dir = app.getExternalFilesDir(null)!!
        // Ten available blocks out of a thousand is far too little, so the download button shows
        // the out-of-space message instead of queuing.
        ShadowStatFs.registerStats(dir, 1000, 10, 10)
        open()
        rule.onNodeWithText("下载").performClick()
        rule.onNodeWithText("手机肚肚装不下啦", substring = true).assertExists()
        // A million available blocks lets the download go ahead.
        ShadowStatFs.registerStats(dir, 2_000_000, 1_000_000, 1_000_000)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val file = ModelRepository(app).getModelFile(gemma.id)

        // The mirror choice queues request 0, from the catalog's mirror URL straight into the
        // model's own file.
        rule.onNodeWithText("🌏 国内镜像").performClick()
        val mirror = shadowOf(downloads.getRequest(0))
        assertEquals(listOf(Uri.parse(gemma.mirrorUrl), Uri.fromFile(file)), listOf(mirror.uri, mirror.destination))
        // A running request at 50 of 100 bytes shows 50%.
        mirror.status = DownloadManager.STATUS_RUNNING
        mirror.totalSize = 100
        mirror.bytesSoFar = 50
        rule.waitShown("下载中 50%")
        // A short partial file is deleted on cancel, and the request is removed.
        file.writeText("part")
        rule.onNodeWithText("取消").performClick()
        assertFalse(file.exists())
        assertEquals(0, downloads.requestCount)

        rule.onNodeWithText("下载").performClick()
        // Request 1: a file already as long as the catalog size counts as complete. Cancel
        // therefore keeps it, and the entry shows as downloaded.
        RandomAccessFile(file, "rw").use { it.setLength(gemma.sizeBytes) }
        rule.onNodeWithText("取消").performClick()
        assertTrue(file.exists())
        rule.onNodeWithText("2.58GB · 已下载").assertExists()
        // Once the file is removed, a rescan gives the entry its download button back. Request 2
        // then succeeds, and the entry reads downloaded.
        file.delete()
        rule.onNodeWithContentDescription("重新扫描").performClick()
        rule.onNodeWithText("下载").performClick()
        file.writeText("done")
        shadowOf(downloads.getRequest(2)).status = DownloadManager.STATUS_SUCCESSFUL
        rule.waitShown("2.58GB · 已下载")
    }

    @Test
    fun aCustomNameIsSavedAndABlankOneClearsIt() {
        modelFile("mine.litertlm")
        open()
        // The pencil opens the rename dialog. A blank name saves an empty object, and the file
        // name shows again.
        rule.onNodeWithText("✏️").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("My model")
        rule.onNodeWithText("保存").performClick()
        rule.waitShown("My model")
        rule.onNodeWithText("✏️").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(" ")
        rule.onNodeWithText("保存").performClick()
        rule.waitSaved(prefs.modelCustomNames, "{}")
        rule.onNodeWithText("mine.litertlm").assertExists()
    }

    @Test
    fun deletingTheSelectedModelFallsBackToGemma() {
        val file = modelFile("mine.litertlm")
        runBlocking { prefs.setSelectedModel("mine.litertlm") }
        open()
        rule.waitShown("✅ mine.litertlm")
        // Deleting the selected file removes it from disk and moves the selection back to the
        // catalog model.
        menu("删除")
        assertFalse(file.exists())
        rule.waitSaved(prefs.selectedModel, "gemma4-e2b")
        rule.onNodeWithText("✅ Gemma 4 E2B").assertExists()
        assertEquals(0, rule.count("mine.litertlm"))
    }

    @Test
    fun exportCopiesTheModelFileWhereTheUserPicks() {
        modelFile("mine.litertlm")
        open()
        menu("导出")
        val target = File(app.cacheDir, "exported.litertlm")
        // modelFile() wrote 'weights' into the model, so the copy is checked by its content. The
        // test waits because the copy is not finished when the picker returns.
        rule.activity.returnPicked(target)
        rule.waitUntil(5_000) { target.exists() && target.readText() == "weights" }
    }

    @Test
    fun importCopiesThePickedFileIntoTheModelsFolder() {
        open()
        rule.onNodeWithText("导入模型").performClick()
        // The imported file keeps its picked name inside the models folder.
        rule.activity.returnPicked(File(app.cacheDir, "picked.litertlm").apply { writeText("w") })
        rule.waitShown("picked.litertlm")
        assertEquals("w", ModelRepository(app).getModelFile("picked.litertlm").readText())
    }
}
