/*
 * Stand-in for media3's ExoPlayer, its builder, load control and seek parameters under the names
 * PipController uses; playback is media3's own.
 */
package playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.common.util.Assertions
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaSource
import com.google.common.base.Supplier
import upstream.BufferAllocator
import util.Checks

/** The load control: 50 s buffered at most and at least, playback after 1 s, 2 s after a rebuffer. */
class BufferControl(allocator: BufferAllocator) : DefaultLoadControl(
    allocator.allocator, 50000, 50000, 1000, 2000, DEFAULT_TARGET_BUFFER_BYTES,
    DEFAULT_PRIORITIZE_TIME_OVER_SIZE_THRESHOLDS, DEFAULT_BACK_BUFFER_DURATION_MS,
    DEFAULT_RETAIN_BACK_BUFFER_FROM_KEYFRAME,
) {
    companion object {
        @JvmStatic
        fun assertGreaterOrEqual(value1: Int, value2: Int, name1: String, name2: String) =
            Assertions.checkArgument(value1 >= value2, "$name1 cannot be less than $name2")
    }
}

/** Supplies [value]; [id] tells the builder's suppliers apart. */
class ValueSupplier<T>(val id: Int, private val value: T) : Supplier<T> {
    override fun get() = value
}

class SeekSettings(val parameters: SeekParameters) {
    companion object {
        @JvmField val PREFERRED = SeekSettings(SeekParameters.CLOSEST_SYNC)
        @JvmField val DEFAULT = SeekSettings(SeekParameters.DEFAULT)
    }
}

class PlayerBuilder(private val context: Context) {
    private var mediaSourceFactory: MediaSource.Factory? = null
    var buildCalled = false
    var loadControlSupplier: Supplier<LoadControl>? = null

    fun setMediaSourceFactory(factory: MediaSource.Factory) {
        Checks.checkState(!buildCalled)
        mediaSourceFactory = factory
    }

    fun build(): VideoPlayer {
        Checks.checkState(!buildCalled)
        buildCalled = true
        val builder = ExoPlayer.Builder(context)
        mediaSourceFactory?.let { builder.setMediaSourceFactory(it) }
        loadControlSupplier?.let { builder.setLoadControl(it.get()) }
        return VideoPlayer(builder.build())
    }
}

/** The player: an ExoPlayer, used on the main thread. */
class VideoPlayer(val exo: ExoPlayer) : Player by exo {
    var seekSettings = SeekSettings.DEFAULT
    val internalPlayer = InternalPlayer()
    val listeners = Listeners()

    fun verifyThread() = Checks.checkState(Looper.myLooper() == exo.applicationLooper)

    inner class InternalPlayer {
        /** Message 5 applies the seek settings it carries. */
        val handler = Handler(exo.applicationLooper) { message ->
            if (message.what == 5) exo.setSeekParameters((message.obj as SeekSettings).parameters)
            true
        }
    }

    inner class Listeners {
        fun add(listener: Player.Listener) = exo.addListener(listener)
    }
}
