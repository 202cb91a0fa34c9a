/*
 * Stand-in for media3's OkHttp data source factory under the name PipController uses; the data
 * sources are media3's OkHttpDataSource.
 */
package android.support.v4.media.session

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import headers.RequestHeaders
import okhttp3.Call

class p_2(client: Call.Factory) : DataSource.Factory {
    private val factory = OkHttpDataSource.Factory(client)

    /** The User-Agent. */
    var q: String? = null
        set(value) {
            field = value
            factory.setUserAgent(value)
        }

    /** The default request headers. */
    val o = RequestHeaders(factory)

    override fun createDataSource(): DataSource = factory.createDataSource()
}
