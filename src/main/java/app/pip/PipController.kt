package app.pip

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Rational

import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

import com.soldalix.app.R

import events.EventStreamHandler
import events.EventStreamSink

import httpclient.ClientBuilder
import httpclient.HttpClient

import httputil.Durations

import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

import playback.BufferControl
import playback.PlayerBuilder
import playback.SeekSettings
import playback.ValueSupplier
import playback.VideoPlayer

import source.SourceFactory

import upstream.BufferAllocator

import util.Checks

/**
 * Picture-in-Picture controller.
 *
 * Owns the single shared player, the subtitle styling applied to registered
 * `PlayerView`s, the [PictureInPictureParams] built from the video size and
 * the event stream towards the Dart side.
 */
internal object PipController : EventStreamHandler {

    // ── PiP state ─────────────────────────────────────────────────────────

    @Volatile @JvmField var pipActive = false
    /**
     * This is in the elapsedRealtime time base, like lastRebindTime.
     */
    @Volatile var pipStartTime = 0L
    @Volatile var autoEnterPip = false

    /** Data source factory carrying the User-Agent and request headers. */
    var dataSourceFactory: OkHttpDataSource.Factory? = null
    var initialized = false

    var player: VideoPlayer? = null
    var eventSink: EventStreamSink? = null

    /** Activity reference for PiP entry and param updates. */
    var activityRef: WeakReference<Activity>? = null

    /** Resize mode applied when a view is rebound. */
    var resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT

    /** View currently preferred as PiP source rect. */
    var playerView: PlayerView? = null

    /** Time of the last surface rebind. */
    var lastRebindTime = 0L

    val listenerMap = LinkedHashMap<Any, Any>()

    val viewMap = LinkedHashMap<Any, Any>()

    /** Registered PlayerViews, in registration order. */
    val views = LinkedHashSet<Any>()

    val boundViews = LinkedHashMap<Any, Any>()

    // ── Subtitle styling state ──

    var subtitleFontSize = 38.0f
    var edgeType = "shadow"
    var bgType = "none"
    var subtitleColor = -921103

    // ── Lifecycle hooks ──────────────────────────────────────────────────

    val mainHandler = Handler(Looper.getMainLooper())

    val pollRunnable = object : Runnable {
        override fun run() {
            val current = player
            if (current != null && views.isNotEmpty() && current.isPlaying()) {
                // API 31+ asks the activity directly, while older versions rely on the pipActive
                // flag.
                val inPip = if (Build.VERSION.SDK_INT >= 31) {
                    activityRef?.get()?.isInPictureInPictureMode == true
                } else {
                    pipActive
                }
                if (inPip) {
                    sendPipState(true)
                }
            }
            // Reschedules itself unconditionally every 250 ms, so the loop runs until its
            // callbacks are removed. It only ever reports entering PiP, never leaving.
            mainHandler.postDelayed(this, 250)
        }
    }
    val hideRunnable = Runnable {
        pipActive = false
    }

    val timeoutRunnable = Runnable {
        if (pipActive) {
            pipActive = false
        }
    }

    /** Runs after entering PiP: while PiP is still active, applies the PiP layout again. */
    val pipEnterTask = Runnable {
        if (pipActive) applyPipLayout(true)
    }

    // ── Player listener ────────────────

    val playerListener = PlayerEventListener()

    /**
     * Applies the given headers to the shared data source factory. The
     * User-Agent entry becomes the factory's user agent, the rest replace
     * the default request headers.
     */
    fun applyHeaders(headers: Map<String, String>?) {
        val factory = dataSourceFactory ?: return
        // The User-Agent key matches case-insensitively; it falls back to the default when it is
        // absent or the map is null.
        val ua = headers?.entries?.firstOrNull { it.key.equals("User-Agent", true) }?.value ?: "okhttp/3.12.1"
        factory.setUserAgent(ua)
        // A null or empty map resets the user agent and leaves the existing request headers
        // untouched.
        if (headers.isNullOrEmpty()) {
            factory.setUserAgent("okhttp/3.12.1")
            return
        }
        val filtered = headers.filterKeys { !it.equals("User-Agent", true) }
        // When User-Agent was the only entry, the request headers are not touched.
        if (filtered.isNotEmpty()) {
            factory.setDefaultRequestProperties(filtered)
        }
    }

    /**
     * Apply subtitle-style settings into the registered PlayerView's
     * SubtitleView.
     *
     * No-op if the view has no `subtitleView`.
     */
    fun styleSubtitles(pv: PlayerView) {
        val sv: SubtitleView? = pv.subtitleView
        if (sv == null) return

        val edge = when (edgeType) {
            "outline" -> CaptionStyleCompat.EDGE_TYPE_OUTLINE
            "shadow" -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
            else -> CaptionStyleCompat.EDGE_TYPE_NONE
        }

        // The box is black at alpha 0xAA (about 67 % opaque). toInt() is needed because the
        // literal exceeds Int.MAX_VALUE.
        val bg = if (bgType == "box") 0xAA000000.toInt() else 0x00000000

        val style = CaptionStyleCompat(
            subtitleColor,
            bg,
            Color.TRANSPARENT,
            edge,
            Color.BLACK,
            null,
        )

        sv.setStyle(style)
        // The size is a fraction of the view height: 38 / 1080 ≈ 0.035, about 25 px on a 720
        // px-high view.
        sv.setFractionalTextSize(subtitleFontSize / 1080.0f)
        // Ignore styles and font sizes embedded in the subtitle file.
        sv.setApplyEmbeddedStyles(false)
        sv.setApplyEmbeddedFontSizes(false)
    }

    /**
     * Build a [PictureInPictureParams] for the active video's aspect ratio.
     * Falls back to 16:9 when no usable video size is known.
     */
    fun buildPipParams(): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < 26) return null

        val builder = PictureInPictureParams.Builder()
        builder.setAspectRatio(aspectRatio())

        // Source rect hint from the registered PlayerView so the
        // transitions animate from the player's position.
        val v = playerView ?: views.firstOrNull() as PlayerView?
        if (v != null) {
            val rect = android.graphics.Rect()
            // The hint is skipped when the view has no visible area on screen.
            if (v.getGlobalVisibleRect(rect)) {
                builder.setSourceRectHint(rect)
            }
        }

        PipParamsCompat.configure(builder)

        if (Build.VERSION.SDK_INT >= 33) {
            try {
                builder.setExpandedAspectRatio(aspectRatio())
            } catch (e: IllegalArgumentException) {
                // Out-of-range ratio. Skip.
            }
        }

        // Auto-enter only while enabled, with a registered view and playback running.
        if (Build.VERSION.SDK_INT >= 31) {
            // Auto-enter is evaluated only when the params are built, so the params must be
            // rebuilt after playback or view registration changes.
            val allow = autoEnterPip && views.isNotEmpty() && player?.isPlaying() == true
            builder.setAutoEnterEnabled(allow)
        }

        val actions = if (Build.VERSION.SDK_INT >= 26) {
            activityRef?.get()?.let { act ->
                // Open-app and play/pause actions in the PiP window.
                val openAppIcon = android.graphics.drawable.Icon.createWithResource(
                    act, R.drawable.exo_icon_play,
                )
                // Request codes 2 and 1 keep the two PendingIntents distinct, so
                // FLAG_UPDATE_CURRENT on one does not overwrite the other.
                val openAppIntent = PendingIntent.getActivity(
                    act, 2,
                    Intent(act, com.soldalix.app.MainActivity::class.java)
                        .setAction(Intent.ACTION_MAIN)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val openApp = RemoteAction(openAppIcon, "Abrir", "Abrir", openAppIntent)

                val playing = player?.isPlaying() == true
                val actionId = if (playing) "pause" else "play"
                val icon = android.graphics.drawable.Icon.createWithResource(
                    act,
                    if (playing) android.R.drawable.ic_media_pause
                    else android.R.drawable.ic_media_play,
                )
                // setPackage limits the broadcast to this app. The "control" extra carries the
                // opposite of the current state, "pause" while playing.
                val pi = PendingIntent.getBroadcast(
                    act, 1,
                    Intent("com.soldalix.app.PIP_CONTROL")
                        .setPackage(act.packageName)
                        .putExtra("control", actionId),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val label = if (playing) "Pausar" else "Reproduzir"
                listOf(
                    openApp,
                    RemoteAction(icon, label, label, pi),
                )
            } ?: emptyList()
        } else emptyList()
        builder.setActions(actions)

        return builder.build()
    }

    /** Pick the most readable label for a track row, falling back to the bare index. */
    fun resolveLabel(lang: String?, index: Int, label: String?): String {
        val cleanLabel = label?.takeIf { it.isNotBlank() }
        if (cleanLabel != null) return cleanLabel

        // "und" is the ISO 639 code for an undetermined language and is treated like a missing
        // one. Example: a blank label, "und" and index 0 give "1".
        val cleanLang = lang?.takeIf { it.isNotBlank() && it != "und" }
        if (cleanLang != null) return cleanLang

        return (index + 1).toString()
    }

    /** Aspect ratio from the player's current video size. */
    fun aspectRatio(): Rational {
        val current = player
        val size = if (current != null) {
            current.verifyThread()
            current.videoSize
        } else null
        if (size != null) {
            val width = size.width
            val height = size.height
            if (width > 0 && height > 0) {
                val ratio = width.toDouble() / height
                // Android rejects ratios outside [1:2.39, 2.39:1].
                if (ratio in (1.0 / 2.39)..2.39) {
                    return Rational(width, height)
                }
            }
        }
        // Fallback when the video size is unknown or out of range.
        return Rational(16, 9)
    }

    // =====================================================================
    // Event stream — Dart side subscribes / unsubscribes
    // =====================================================================

    override fun onListen(arguments: Any?, events: EventStreamSink?) {
        eventSink = events
    }

    override fun onCancel() {
        eventSink = null
    }

    // =====================================================================
    // Player setup
    // =====================================================================

    fun initPlayer(context: Context) {
        // A second call is a no-op and its context is ignored.
        if (player != null) return // already initialised

        val clientBuilder = ClientBuilder()
        clientBuilder.proxySelector = PlayerProxySelector.DEFAULT
        val unit = TimeUnit.SECONDS
        clientBuilder.connectTimeout(8L, unit)
        clientBuilder.readTimeout = Durations.check(10L, unit)
        val client = HttpClient(clientBuilder)

        val dataSourceFactory = OkHttpDataSource.Factory(client)
        dataSourceFactory.setUserAgent("okhttp/3.12.1")
        this.dataSourceFactory = dataSourceFactory

        val mediaSourceFactory = SourceFactory(context)
        mediaSourceFactory.dataSourceFactory = dataSourceFactory
        val loader = mediaSourceFactory.loader
        // The loader caches are cleared only when its data source factory actually changes, so
        // cached entries are not kept across a factory swap.
        if (dataSourceFactory !== loader.dataSourceFactory) {
            loader.dataSourceFactory = dataSourceFactory
            loader.supplierCache.clear()
            loader.factoryCache.clear()
        }

        // Buffer durations: start after 1 s, 2 s after a rebuffer, keep 50 s.
        BufferControl.assertGreaterOrEqual(1000, 0, "bufferForPlaybackMs", "0")
        BufferControl.assertGreaterOrEqual(2000, 0, "bufferForPlaybackAfterRebufferMs", "0")
        BufferControl.assertGreaterOrEqual(50000, 1000, "minBufferMs", "bufferForPlaybackMs")
        BufferControl.assertGreaterOrEqual(50000, 2000, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
        BufferControl.assertGreaterOrEqual(50000, 50000, "maxBufferMs", "minBufferMs")
        val loadControl = BufferControl(BufferAllocator())

        val playerBuilder = PlayerBuilder(context)
        playerBuilder.setMediaSourceFactory(mediaSourceFactory)
        Checks.checkState(!playerBuilder.buildCalled)
        playerBuilder.loadControlSupplier = ValueSupplier(0, loadControl)
        val newPlayer = playerBuilder.build()

        var seekSettings: SeekSettings? = SeekSettings.PREFERRED
        newPlayer.verifyThread()
        if (seekSettings == null) {
            seekSettings = SeekSettings.DEFAULT
        }
        // The setting is stored and forwarded to the internal player only when it differs from the
        // current one.
        if (newPlayer.seekSettings != seekSettings) {
            newPlayer.seekSettings = seekSettings
            newPlayer.internalPlayer.handler.obtainMessage(5, seekSettings).sendToTarget()
        }
        // The listener is attached before the player is published to other callers.
        newPlayer.listeners.add(playerListener)
        player = newPlayer

        // Removing first keeps a second poll loop from being scheduled.
        mainHandler.removeCallbacks(pollRunnable)
        mainHandler.postDelayed(pollRunnable, 250)
    }

    // =====================================================================
    // PiP transitions
    // =====================================================================

    @androidx.annotation.RequiresApi(26)
    fun enterPip() {
        if (Build.VERSION.SDK_INT < 26) return
        val activity = activityRef?.get() ?: return
        val params = buildPipParams() ?: return

        // The flag is raised before the system call so the poll and rebindView see PiP during the
        // transition. It is cleared again if entry is refused or throws.
        setPipActive(true)
        try {
            val entered = activity.enterPictureInPictureMode(params)
            if (!entered) {
                setPipActive(false)
            }
        } catch (e: IllegalStateException) {
            setPipActive(false)
        }
    }

    /**
     * Reattaches the player to [view] so its surface is rebuilt. Skipped
     * while PiP is active.
     */
    fun rebindView(view: PlayerView, reason: String) {
        val activity = activityRef?.get() ?: null
        val isInPip = if (Build.VERSION.SDK_INT >= 26) {
            activity?.isInPictureInPictureMode == true
        } else false
        // Both the local flag and the system mode are checked, because the flag is raised before
        // the system reports PiP.
        if (pipActive || isInPip) {
            Log.d("ZPlayRotate", "rebind($reason) SKIP — pip active")
            return
        }
        val player = player ?: return
        // Clearing the player first makes the view detach and reattach it, because PlayerView
        // ignores being given the player it already holds.
        view.player = null
        view.player = player
        view.setResizeMode(resizeMode)
        lastRebindTime = SystemClock.elapsedRealtime()
        Log.d("ZPlayRotate", "rebind($reason) views=${views.size}")
    }

    fun sendEvent(event: Map<String, Any?>) {
        // Events are always delivered on the main looper. The sink is read at delivery, so events
        // posted after onCancel are dropped.
        mainHandler.post { eventSink?.success(event) }
    }

    /** Sends the PiP state to the event stream. */
    fun sendPipState(inPip: Boolean) {
        sendEvent(mapOf(
            "type" to "pip",
            "inPip" to inPip
        ))
    }

    /** Sets [pipActive] and tells the Dart side; the poll only ever reports entering. */
    fun setInPip(inPip: Boolean) {
        setPipActive(inPip)
        sendPipState(inPip)
    }

    /**
     * In PiP each registered view hides its controller and fits the whole frame; after PiP it
     * gets its controller and [resizeMode] back.
     */
    fun applyPipLayout(inPip: Boolean) {
        for (view in views) {
            val pv = view as PlayerView
            pv.useController = !inPip
            pv.setResizeMode(if (inPip) AspectRatioFrameLayout.RESIZE_MODE_FIT else resizeMode)
        }
    }

    /**
     * Sets [pipActive], records the start time when entering and cancels
     * the pending PiP runnables.
     */
    fun setPipActive(value: Boolean) {
        pipActive = value
        if (value) pipStartTime = SystemClock.elapsedRealtime()
        // Pending hide and timeout runnables are cancelled so a stale one cannot clear the state
        // just set.
        mainHandler.removeCallbacks(hideRunnable)
        mainHandler.removeCallbacks(timeoutRunnable)
    }

    /**
     * Rebuild PiP params & push them to the system. Safe to call any time,
     * including pre-API-26.
     */
    fun updatePipParams() {
        if (Build.VERSION.SDK_INT < 26) return
        val activity = activityRef?.get() ?: return
        val params = buildPipParams() ?: return
        try {
            // Failures are swallowed, which leaves the previously pushed params in effect.
            activity.setPictureInPictureParams(params)
        } catch (e: Exception) {
            // Same defensive posture as enterPip.
        }
    }
}
