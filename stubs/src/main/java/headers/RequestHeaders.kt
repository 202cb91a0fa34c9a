/* Stand-in for the OkHttp data source factory's default request headers (media3). */
package headers

import androidx.media3.datasource.okhttp.OkHttpDataSource

class RequestHeaders(private val factory: OkHttpDataSource.Factory) {
    /** Replaces the default request headers. */
    fun setAll(headers: Map<String, String>) {
        factory.setDefaultRequestProperties(headers)
    }
}
