/*
 * Stand-in for OkHttp's call, response, body and source under the names Atualizador uses; the
 * work is OkHttp's own.
 */
package oa

import G4.p_2
import okhttp3.Call
import java.io.Closeable
import java.io.InputStream

class n_2(client: Call.Factory, request: p_2) {
    private val call = client.newCall(request.request)

    /** Executes the call. */
    fun e() = Response(call.execute())
}

/** [t] the body, [C] successful, [q] the status code. */
class Response(private val response: okhttp3.Response) : Closeable {
    val t = response.body?.let(::Body)
    val C = response.isSuccessful
    val q = response.code

    override fun close() = response.close()
}

/** [a] the length, [d] the source. */
class Body(private val body: okhttp3.ResponseBody) {
    fun a() = body.contentLength()
    fun d() = Source(body)
}

class Source(private val body: okhttp3.ResponseBody) {
    fun c0(): InputStream = body.byteStream()
}
