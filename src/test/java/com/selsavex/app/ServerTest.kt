/*
 * Runs ApiServerService the way the dashboard starts it, and talks to it over HTTP on a free port.
 * It covers the models list, chat completions, the request log, error statuses, failed starts, the
 * wake lock, idle unloading and the floating overlay. start() asks for the service, brings it up
 * through startRequestedService() and returns the state it published. Because that state is
 * static, setUp() resets it and saves a fresh port before every test.
 */
package com.selsavex.app

import android.os.Looper
import android.view.WindowManager
import com.selsavex.app.service.ApiServerService
import com.selsavex.app.service.ServerState
import java.io.IOException
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** J2, J3, J6, J7 and J4's server side: the service as the dashboard starts it. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val chat = "/v1/chat/completions"
    private var port = 0
    /**
     * Set by start(); tests destroy the service through it.
     */
    private lateinit var service: ServiceController<ApiServerService>

    @Before
    fun setUp() {
        ApiServerService.state.value = ServerState()
        port = freePort()
        runBlocking { prefs.setServerPort(port) }
    }

    private fun start(): ServerState {
        ApiServerService.start(app)
        service = startRequestedService()
        return ApiServerService.state.value
    }

    private fun call(method: String, path: String, body: String? = null) = http(port, method, path, body)

    @Test
    fun servesTheSelectedModelAndLogsEachRequest() {
        modelFile()
        assertTrue(start().running)
        val (code, models) = call("GET", "/v1/models")
        assertEquals(200, code)
        assertEquals("gemma4-e2b", models.getJSONArray("data").getJSONObject(0).getString("id"))
        // The body carries a system message and earlier turns. The reply echoes only the last user
        // message, whose three words give three completion tokens.
        val (chatCode, reply) = call("POST", chat, """{"messages":[{"role":"system","content":"be brief"},
            {"role":"user","content":"hi"},{"role":"assistant","content":"hello"},
            {"role":"user","content":"你好 local model"}],"temperature":0.2,"top_k":5}""")
        assertEquals(200, chatCode)
        assertEquals("你好 local model", reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"))
        assertEquals(3, reply.getJSONObject("usage").getInt("completion_tokens"))
        val log = ApiServerService.state.value.logs
        assertEquals(listOf("GET /v1/models 200", "POST $chat 200"), log.map { "${it.method} ${it.path} ${it.statusCode}" })
        // The log counts prompt tokens from that last message alone, three, not from the system
        // prompt or the history. It also keeps the reply's text as its summary.
        assertEquals(listOf(3, 3, "你好 local model"), log[1].run { listOf(promptTokens, completionTokens, responseSummary) })

        // stop() only requests a stop; the service shuts down on destroy(). After that the state
        // is not running, and the port refuses connections.
        ApiServerService.stop(app)
        assertNotNull(shadowOf(app).nextStoppedService)
        service.destroy()
        assertFalse(ApiServerService.state.value.running)
        assertThrows(IOException::class.java) { call("GET", "/v1/models") }
    }

    @Test
    fun answersBadRequestsUnknownPathsAndAModelThatFailsToLoad() {
        val model = modelFile()
        start()
        // Each failure gets its own status: 400 for a body that is not JSON, 400 when there is no
        // user message, and 404 for an unknown path.
        assertEquals(400, call("POST", chat, "not json").first)
        val (code, body) = call("POST", chat, """{"messages":[{"role":"system","content":"only a system"}]}""")
        assertEquals(400, code)
        assertEquals("no user message", body.getJSONObject("error").getString("message"))
        assertEquals(404, call("GET", "/v1/other").first)
        // With the file gone the model cannot load, so chat answers 503 with the missing path. All
        // four failures are logged in order.
        model.delete()
        val (failed, error) = call("POST", chat, chatBody("hi"))
        assertEquals(503, failed)
        assertTrue(error.getJSONObject("error").getString("message").contains(model.path))
        assertEquals(listOf(400, 400, 404, 503), ApiServerService.state.value.logs.map { it.statusCode })
    }

    @Test
    fun aStartThatFailsSetsTheErrorAndStops() {
        // With no model file, the start fails with an error naming the expected file, and the
        // service stops itself.
        assertTrue(start().error!!.contains("gemma4-e2b.litertlm"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        modelFile()
        // The error from the first start would remain in the shared state, so it is cleared before
        // the second start.
        ApiServerService.state.value = ServerState()
        // Holding the port open makes the server fail to bind, and the error names the port.
        ServerSocket(port).use {
            val state = start()
            assertFalse(state.running)
            assertTrue(state.error!!.contains("$port"))
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        }
    }

    @Test
    fun keepAliveHoldsAWakeLockWhileServing() {
        modelFile()
        runBlocking { prefs.setKeepAlive(true) }
        start()
        // The latest wake lock is the one the service took for keep-alive, and destroying the
        // service releases it.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        service.destroy()
        assertFalse(lock.isHeld)
    }

    @Test
    fun theModelIsUnloadedAfterTheIdleTimeout() {
        val model = modelFile()
        runBlocking { prefs.setIdleTimeoutMin(1) }
        start()
        // The first chat loads the model. Deleting the file afterwards does not matter while the
        // model stays loaded.
        assertEquals(200, call("POST", chat, chatBody("load")).first)
        model.delete()
        assertEquals(200, call("POST", chat, chatBody("still loaded")).first)
        // A minute of idle time on the main looper reaches the one-minute timeout and unloads the
        // model. The next request has to load again, fails on the missing file, and gets 503.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(503, call("POST", chat, chatBody("loads again")).first)
    }

    @Test
    fun theOverlayShowsWhileServingWithTheSwitchOn() {
        modelFile()
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking { prefs.setFloatingWindow(true) }
        start()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The overlay follows the switch while serving, but not at once, so each change is waited
        // for. Destroying the service removes the overlay immediately.
        waitFor { windows.views.size == 1 }
        runBlocking { prefs.setFloatingWindow(false) }
        waitFor { windows.views.isEmpty() }
        runBlocking { prefs.setFloatingWindow(true) }
        waitFor { windows.views.size == 1 }
        service.destroy()
        assertTrue(windows.views.isEmpty())
    }
}
