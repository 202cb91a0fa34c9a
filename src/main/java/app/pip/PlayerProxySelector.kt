/*
 * Makes every URI connect without a proxy and ignores connection failures, since no proxy is ever
 * chosen; DEFAULT is one shared instance, a static field for Java callers.
 */
package app.pip

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/** Sends the player's requests direct, past any proxy. */
class PlayerProxySelector : ProxySelector() {
    override fun select(uri: URI?): List<Proxy> = listOf(Proxy.NO_PROXY)

    override fun connectFailed(uri: URI?, address: SocketAddress?, e: IOException?) {}

    companion object {
        @JvmField
        val DEFAULT = PlayerProxySelector()
    }
}
