/*
 * Stand-in for media3's media source factory under the names PipController uses: its loader
 * makes and caches a media3 factory per content type from the data source factory.
 */
package source

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.google.common.base.Supplier
import util.Checks

class SourceFactory(context: Context) : MediaSource.Factory {
    var dataSourceFactory: DataSource.Factory = DefaultDataSource.Factory(context)
    val loader = Loader(dataSourceFactory)

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val item = mediaItem.localConfiguration!!
        val type = Util.inferContentTypeForUriAndMimeType(item.uri, item.mimeType)
        return loader.factory(type).createMediaSource(mediaItem)
    }

    /**
     * Only CONTENT_TYPE_OTHER here; media3's DefaultMediaSourceFactory also reports DASH, HLS and
     * SmoothStreaming when their modules are present.
     */
    override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_OTHER)

    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory =
        throw UnsupportedOperationException("not used by the app")

    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory =
        throw UnsupportedOperationException("not used by the app")
}

class Loader(var dataSourceFactory: DataSource.Factory) {
    val supplierCache = HashMap<Int, Supplier<MediaSource.Factory>>()
    val factoryCache = HashMap<Int, MediaSource.Factory>()

    /** The factory for a content type; of media3's modules only progressive media is served here. */
    fun factory(type: Int): MediaSource.Factory = factoryCache.getOrPut(type) {
        Checks.checkState(type == C.CONTENT_TYPE_OTHER)
        val upstream = dataSourceFactory
        supplierCache.getOrPut(type) { Supplier { ProgressiveMediaSource.Factory(upstream) } }.get()
    }
}
