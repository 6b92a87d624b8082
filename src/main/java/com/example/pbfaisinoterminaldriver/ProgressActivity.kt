/*
 * Shows a translucent, untouchable progress window holding a single message, raised from the
 * bottom of the screen. The text comes from a companion-level field, so setMessage, or the
 * startActivity helper that calls it, must run before the activity is created, because onCreate
 * reads the field only once. A local broadcast with ACTION_STOP_ACTIVITY finishes the activity.
 * The receiver for it is registered in onCreate and removed in onDestroy.
 */
package com.example.pbfaisinoterminaldriver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class ProgressActivity : AppCompatActivity() {
    private lateinit var messageTextView: TextView

    companion object {
        const val ACTION_STOP_ACTIVITY = "com.example.pbfaisinoterminaldriver.STOP_PROGRESS_ACTIVITY"

        /**
         * Shared by every instance and kept across launches, so a later launch without setMessage
         * shows the last message set.
         */
        private var message = "Пожалуйста подождите..."
        fun setMessage(newMessage: String) {
            message = newMessage
        }
    }

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window wraps its content and takes no touches or focus, so input is not delivered to
        // it.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        // API 30 and later read the height from the current window bounds, while older releases
        // fill the metrics from the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) metrics.heightPixels = windowManager.currentWindowMetrics.bounds.height()
        else windowManager.defaultDisplay.getMetrics(metrics)
        val screenHeight = metrics.heightPixels
        val quarterOfScreen = screenHeight / 4

        // With bottom gravity, y lifts the window off the bottom edge, for example 1920 / 4 = 480
        // pixels on a 1920-pixel-high screen.
        params.y = quarterOfScreen
        window.attributes = params

        // Alpha BF gives a mostly opaque black backdrop behind the text.
        window.decorView.setBackgroundColor(Color.parseColor("#BF000000"))

        setContentView(R.layout.activity_progress)

        messageTextView = findViewById(R.id.messageTextView)
        messageTextView.text = message

        messageTextView.gravity = Gravity.CENTER

        // Only broadcasts sent through LocalBroadcastManager reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, IntentFilter(ACTION_STOP_ACTIVITY))
    }

    fun startActivity(context: Context, message: String) {
        val intent = Intent(context, ProgressActivity::class.java)
        // NEW_TASK lets a context that is not an activity start this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        setMessage(message)
        context.startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver)
    }
}
