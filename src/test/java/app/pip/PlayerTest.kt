/*
 * Checks the shared player's network path, header handling, subtitle styling and track label
 * fallback. Each test starts MainActivity through startMain and plays the local WAV server's
 * stream, then reads the recorded request's headers. Subtitle checks read private SubtitleView
 * fields through reflection.
 */
package app.pip

import android.graphics.Color
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.soldalix.app.play
import com.soldalix.app.startMain
import com.soldalix.app.wavServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val server = wavServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun initPlayerPlaysThroughOkHttpWithItsUserAgent() {
        val activity = startMain().get()
        val player = PipController.player
        // Calling initPlayer again keeps the same player instance.
        PipController.initPlayer(activity)
        assertSame(player, PipController.player)
        // The default agent shows that the requests go through OkHttp.
        assertEquals("okhttp/3.12.1", play(server).getHeader("User-Agent"))
    }

    @Test
    fun applyHeadersSetsUserAgentAndHeadersForTheNextRequest() {
        startMain().get()
        // The header key matches without regard to case: "user-agent" sets User-Agent.
        PipController.applyHeaders(mapOf("user-agent" to "UA-1", "Referer" to "r1"))
        var request = play(server)
        assertEquals("UA-1", request.getHeader("User-Agent"))
        assertEquals("r1", request.getHeader("Referer"))
        // A User-Agent alone leaves the other headers; an empty map puts the default back.
        PipController.applyHeaders(mapOf("User-Agent" to "UA-2"))
        request = play(server)
        assertEquals("UA-2", request.getHeader("User-Agent"))
        assertEquals("r1", request.getHeader("Referer"))
        // An empty map restores the default agent and still keeps the Referer.
        PipController.applyHeaders(emptyMap())
        request = play(server)
        assertEquals("okhttp/3.12.1", request.getHeader("User-Agent"))
        assertEquals("r1", request.getHeader("Referer"))
    }

    @Test
    fun styleSubtitlesStylesTheSubtitleView() {
        val view = PlayerView(startMain().get())
        PipController.subtitleColor = Color.YELLOW
        PipController.edgeType = "outline"
        PipController.bgType = "box"
        PipController.subtitleFontSize = 54f
        PipController.styleSubtitles(view)
        var style = field<CaptionStyleCompat>(view, "style")
        assertEquals(Color.YELLOW, style.foregroundColor)
        // "box" gives a black background with 0xAA alpha.
        assertEquals(0xAA000000.toInt(), style.backgroundColor)
        assertEquals(CaptionStyleCompat.EDGE_TYPE_OUTLINE, style.edgeType)
        // The size of 54 reaches the view as a fractional text size of 0.05.
        assertEquals(0.05f, field<Float>(view, "defaultTextSize"), 1e-6f)
        // The video's embedded styles and sizes are switched off, so the chosen style wins.
        assertEquals(false, field<Boolean>(view, "applyEmbeddedStyles"))
        assertEquals(false, field<Boolean>(view, "applyEmbeddedFontSizes"))
        PipController.edgeType = "none"
        PipController.bgType = "none"
        PipController.styleSubtitles(view)
        style = field(view, "style")
        assertEquals(Color.TRANSPARENT, style.backgroundColor)
        assertEquals(CaptionStyleCompat.EDGE_TYPE_NONE, style.edgeType)
    }

    @Test
    fun resolveLabelFallsBackToLanguageThenNumber() {
        // Order of choice: a label that is not blank, then a language other than "und", then the
        // index plus one, so index 2 gives "3".
        assertEquals("Dublado", PipController.resolveLabel("pt", 0, "Dublado"))
        assertEquals("pt", PipController.resolveLabel("pt", 0, " "))
        assertEquals("1", PipController.resolveLabel("und", 0, ""))
        assertEquals("3", PipController.resolveLabel(null, 2, null))
    }

    /**
     * Reads a private SubtitleView field by name; the cast is unchecked, so a wrong T fails only
     * where the value is used.
     */
    private fun <T> field(view: PlayerView, name: String): T {
        val field = SubtitleView::class.java.getDeclaredField(name)
        field.isAccessible = true
        @Suppress("UNCHECKED_CAST")
        return field.get(view.subtitleView) as T
    }
}
