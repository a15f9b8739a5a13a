/*
 * Shared helpers for Robolectric and Compose tests. They place a model file, start the API service
 * that the app asked Android for, call its HTTP endpoints, and poll until work on other threads
 * has landed. startRequestedService and returnPicked read shadow state, so they only work after
 * app code has started the service or picker.
 */
package com.selsavex.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.selsavex.app.data.AppPreferences
import com.selsavex.app.model.ModelRepository
import com.selsavex.app.service.ApiServerService
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

val app: Application get() = ApplicationProvider.getApplicationContext()
val prefs: AppPreferences get() = AppPreferences(app)

/**
 * Writes placeholder text at the path the repository gives for the id; the stub Engine only checks
 * that this file exists.
 */
fun modelFile(id: String = "gemma4-e2b"): File = ModelRepository(app).getModelFile(id).apply { writeText("weights") }

/**
 * The port is released at once, so it is likely, not guaranteed, to still be free when the server
 * binds it.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Runs the main looper until done() holds: DataStore and the server work on other threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails after 10 seconds instead of hanging the run.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Creates and starts the service that the app asked Android for. */
fun startRequestedService(): ServiceController<ApiServerService> {
    // Pops the next intent queued by startService; startCommand runs onStartCommand with flags 0
    // and start id 1.
    val service = Robolectric.buildService(ApiServerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    waitFor { ApiServerService.state.value.let { it.running || it.error != null } }
    return service
}

fun http(port: Int, method: String, path: String, body: String? = null): Pair<Int, JSONObject> {
    val connection = URL("http://localhost:$port$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    body?.let { text -> connection.doOutput = true; connection.outputStream.use { it.write(text.toByteArray()) } }
    val code = connection.responseCode
    // Codes of 400 and above are read from errorStream, because inputStream throws for them; every
    // body must be JSON.
    return code to JSONObject((if (code < 400) connection.inputStream else connection.errorStream).reader().readText())
}

/**
 * The text goes in unescaped, so quotes or backslashes in it break the JSON.
 */
fun chatBody(text: String) = """{"messages":[{"role":"user","content":"$text"}]}"""

fun ComposeTestRule.count(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().size

fun ComposeTestRule.waitShown(text: String, times: Int = 1) = waitUntil(5_000) { count(text, true) >= times }

/**
 * Each poll blocks until the flow emits its first value.
 */
fun <T> ComposeTestRule.waitSaved(flow: Flow<T>, value: T) = waitUntil(5_000) { runBlocking { flow.first() } == value }

/** Answers the system picker that the activity started last with file. */
fun Activity.returnPicked(file: File) {
    val activity = shadowOf(this)
    activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}
