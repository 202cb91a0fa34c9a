/*
 * Connects the Flutter engine to PipController and to the update channel, and turns activity
 * lifecycle events into PipController calls. Configuration and picture-in-picture changes schedule
 * ReattachCallback runs on handlers. onCreate and onDestroy register and remove the PIP_CONTROL
 * broadcast receiver.
 */
package com.soldalix.app

import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import callbacks.ReattachCallback
import events.EventChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import app.pip.PipController
import app.pip.PipReceiver
import tasks.PlayerTask
import java.lang.ref.WeakReference

class MainActivity : FlutterActivity() {

    @JvmField
    val pipReceiver = PipReceiver()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The weak reference lets PipController reach the activity without keeping it alive after
        // it is destroyed.
        PipController.activityRef = WeakReference(this)
        PipController.initPlayer(applicationContext)
        EventChannel(flutterEngine.dartExecutor, "soldalix/pip").setStreamHandler(PipController)
        Atualizador.registrar(flutterEngine.dartExecutor, this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d("ZPlayRotate", "onConfigurationChanged orient=" + newConfig.orientation)
        // Without a player nothing is scheduled, and only the log line above runs.
        if (PipController.player == null) {
            return
        }
        val elapsedRealtime = SystemClock.elapsedRealtime()
        Log.d("ZPlayRotate", "reattachSurfaces (config change) scheduled fallback")
        PipController.mainHandler.postDelayed(ReattachCallback(elapsedRealtime, 1), 400L)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val filter = IntentFilter("com.soldalix.app.PIP_CONTROL")
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from this app reach it. Older versions use the plain overload.
            registerReceiver(pipReceiver, filter, RECEIVER_NOT_EXPORTED)
            return
        }
        registerReceiver(pipReceiver, filter)
    }

    override fun onDestroy() {
        // runCatching absorbs the exception that unregisterReceiver throws when the receiver is
        // not registered.
        runCatching { unregisterReceiver(pipReceiver) }
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPip, newConfig)
        Log.d("ZPlayRotate", "onPipModeChanged inPip=$inPip")
        PipController.setInPip(inPip)
        if (inPip) {
            PipController.applyPipLayout(true)
            val handler = PipController.mainHandler
            val task = PipController.pipEnterTask
            // Pending runs of the task are cleared first, so exactly two stay scheduled after
            // entering PiP: one at 450 ms and one at 1100 ms.
            handler.removeCallbacks(task)
            handler.postDelayed(task, 450L)
            handler.postDelayed(task, 1100L)
            return
        }
        if (PipController.player != null) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            Log.d("ZPlayRotate", "reattachSurfaces (config change) scheduled fallback")
            PipController.mainHandler.postDelayed(ReattachCallback(elapsedRealtime, 1), 400L)
        }
        PipController.applyPipLayout(false)
        // This ReattachCallback, with 13 instead of 1, is posted on every PiP exit. The delayed
        // one above is posted only when a player exists.
        window.decorView.post(ReattachCallback(SystemClock.elapsedRealtime(), 13))
    }

    override fun onStop() {
        if (!isInPictureInPictureMode) {
            Log.d("ZPlayRotate", "onStop fora de PiP \u2192 pause")
            PipController.mainHandler.post(PlayerTask(5))
        }
        super.onStop()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Abaixo do Android 12 a entrada em PiP ao sair do app é feita aqui.
        if (PipController.autoEnterPip && Build.VERSION.SDK_INT < 31 && !PipController.views.isEmpty()) {
            // The player is read once into a local, so the null check and isPlaying use the same
            // instance.
            val player = PipController.player
            if (player != null && player.isPlaying()) {
                PipController.enterPip()
            }
        }
    }
}
