package com.selsavex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import com.selsavex.app.data.AppPreferences
import com.selsavex.app.model.ModelRepository
import com.selsavex.app.ui.component.LogEntry
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class ServerState(
    val running: Boolean = false,
    val port: Int = 0,
    val modelId: String = "",
    val error: String? = null,
    val logs: List<LogEntry> = emptyList(),
)

/**
 * Foreground service that serves the selected model over HTTP with the saved settings.
 */
class ApiServerService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var server: ApiServer? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, notification())
        if (server == null) {
            state.update { it.copy(error = null) }
            scope.launch { startServer() }
        }
        return START_NOT_STICKY
    }

    private suspend fun startServer() {
        val prefs = AppPreferences(this)
        val port = prefs.port.first()
        val modelId = prefs.selectedModel.first()
        val modelFile = ModelRepository(this).getModelFile(modelId)
        try {
            if (!modelFile.isFile) throw IOException("模型文件不存在: ${modelFile.name}")
            server = ApiServer(this, prefs, port, modelId, modelFile, prefs.idleTimeoutMin.first()).also { it.start() }
        } catch (e: IOException) {
            state.update { it.copy(running = false, error = "服务启动失败 (端口 $port): ${e.message}") }
            stopSelf()
            return
        }
        if (prefs.keepAlive.first()) {
            wakeLock = getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AIRD:server")?.apply { acquire() }
        }
        state.update { it.copy(running = true, port = port, modelId = modelId, error = null) }
        combine(prefs.floatingWindow, state) { on, s -> (on && s.running) to "AI R D :${s.port} · ${s.logs.size}" }
            .collect { (show, text) -> FloatingWindowManager.update(this, show && Settings.canDrawOverlays(this), text) }
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel("server", "API 服务", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, "server")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("AI R D API 服务运行中")
            .build()
    }

    override fun onDestroy() {
        scope.cancel()
        server?.stop()
        server = null
        wakeLock?.release()
        FloatingWindowManager.update(this, false, "")
        state.update { it.copy(running = false) }
        super.onDestroy()
    }

    companion object {
        val state = MutableStateFlow(ServerState())

        fun start(context: Context) {
            context.startForegroundService(Intent(context, ApiServerService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ApiServerService::class.java))
        }
    }
}
