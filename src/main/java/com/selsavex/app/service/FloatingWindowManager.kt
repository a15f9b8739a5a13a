package com.selsavex.app.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

/**
 * The small overlay window that shows the server's state above other apps, and the way to its permission.
 */
@SuppressLint("StaticFieldLeak")
object FloatingWindowManager {
    private lateinit var appContext: Context
    private var view: TextView? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** Opens the system's overlay-permission screen for this app. */
    fun requestOverlayPermission() {
        appContext.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${appContext.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Shows the overlay with text, or removes it when show is false. */
    fun update(context: Context, show: Boolean, text: String) {
        val windowManager = context.applicationContext.getSystemService(WindowManager::class.java) ?: return
        if (!show) {
            view?.let { windowManager.removeView(it) }
            view = null
            return
        }
        val current = view ?: TextView(context.applicationContext).apply {
            setBackgroundColor(Color.argb(200, 30, 30, 30))
            setTextColor(Color.WHITE)
            setPadding(16, 8, 16, 8)
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END }
            windowManager.addView(this, params)
            view = this
        }
        current.text = text
    }
}
