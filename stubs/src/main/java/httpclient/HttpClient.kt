/*
 * Stand-in for OkHttp's client builder and client under the names the app uses; the calls are
 * OkHttp's own.
 */
package httpclient

import httputil.Durations
import okhttp3.Call
import okhttp3.OkHttpClient
import java.net.ProxySelector
import java.util.concurrent.TimeUnit

/** The client's settings; timeouts in milliseconds. */
class ClientBuilder {
    var proxySelector: ProxySelector? = null
    var connectTimeout = 10_000
    var readTimeout = 10_000
    var followRedirects = true

    fun connectTimeout(value: Long, unit: TimeUnit) {
        connectTimeout = Durations.check(value, unit)
    }
}

/** An OkHttp client built from [builder]. */
class HttpClient(builder: ClientBuilder) : Call.Factory by (OkHttpClient.Builder().run {
    builder.proxySelector?.let { proxySelector(it) }
    connectTimeout(builder.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
    readTimeout(builder.readTimeout.toLong(), TimeUnit.MILLISECONDS)
    followRedirects(builder.followRedirects)
    build()
})
