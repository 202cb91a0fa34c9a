/* Stand-in for OkHttp's request builder under the name Atualizador uses. */
package A4

import okhttp3.Request

class j {
    internal val builder = Request.Builder()

    fun G(url: String) = apply { builder.url(url) }
}
