/*
 * Drives PipController against a real MainActivity. Each test gets a new instance, so the fields
 * run again: the server starts, startMain replaces the shared state, the view is registered and
 * playback of the local WAV begins. Tests then call PipController or the activity's callbacks and
 * move the main looper with idleFor or idleUntil, since posted work only runs then. Results are
 * read from PipController's fields, from the params a Probe activity records, and from the events
 * the stub messenger hands to a listener.
 */
package app.pip

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.SystemClock
import android.util.Rational
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.soldalix.app.MainActivity
import com.soldalix.app.idleFor
import com.soldalix.app.idleUntil
import com.soldalix.app.play
import com.soldalix.app.startMain
import com.soldalix.app.wavServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

/** PiP with MainActivity started, the shared player playing a local stream and a PlayerView registered. */
@RunWith(RobolectricTestRunner::class)
class PipTest {
    private val server = wavServer()
    private val controller = startMain()
    private val activity = controller.get()
    private val view = PlayerView(activity)
    /**
     * The player exists only because startMain created MainActivity; the !! fails the test if it
     * did not.
     */
    private val player = PipController.player!!
    private val events = ArrayList<Any?>()

    init {
        activity.setContentView(view)
        view.player = player
        // ReattachCallback and the rebind checks reach only views in this set.
        PipController.views.add(view)
        // Set so the first params have auto-enter on; paramsFollowThePlayer later checks the false
        // case.
        PipController.autoEnterPip = true
        play(server)
    }

    @After
    fun stop() = server.shutdown()

    private fun pip(inPip: Boolean) = mapOf("type" to "pip", "inPip" to inPip)

    @Test
    fun paramsFollowThePlayer() {
        // The stream is audio only, so the 16:9 ratio does not come from a video size.
        val params = PipController.buildPipParams()!!
        assertEquals(Rational(16, 9), params.aspectRatio)
        assertNotNull(params.sourceRectHint)
        assertTrue(params.isAutoEnterEnabled)
        assertFalse(params.isSeamlessResizeEnabled)
        // The second title is "Pausar" because the player is playing;
        // windowActionsPauseAndPlayThroughTheReceiver shows it flipping.
        assertEquals(listOf("Abrir", "Pausar"), params.actions.map { it.title })
        // savedIntent is the Intent the PendingIntent wraps.
        val open = shadowOf(params.actions[0].actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        val control = shadowOf(params.actions[1].actionIntent).savedIntent
        assertEquals("com.soldalix.app.PIP_CONTROL", control.action)
        assertEquals(activity.packageName, control.`package`)
        assertEquals("pause", control.getStringExtra("control"))
        PipController.autoEnterPip = false
        assertFalse(PipController.buildPipParams()!!.isAutoEnterEnabled)
    }

    @Test
    fun windowActionsPauseAndPlayThroughTheReceiver() {
        val probe = Robolectric.buildActivity(Probe::class.java).setup().get()
        PipController.activityRef = WeakReference(probe)
        // Robolectric delivers this broadcast, and PipReceiver pauses the player.
        PipController.buildPipParams()!!.actions[1].actionIntent.send()
        // The broadcast and the player's state change both arrive through the main looper, so the
        // test idles until the player stops.
        idleUntil { !player.isPlaying() }
        // The player's listener pushes the params again, so the action flips.
        assertEquals("Reproduzir", probe.pushed.last().actions[1].title)
        probe.pushed.last().actions[1].actionIntent.send()
        idleUntil { player.isPlaying() }
        assertEquals("Pausar", probe.pushed.last().actions[1].title)
    }

    @Test
    fun enterPipEntersAndARefusalClearsTheFlag() {
        PipController.enterPip()
        assertTrue(activity.isInPictureInPictureMode)
        assertTrue(PipController.pipActive)
        // The clocks match exactly because Robolectric's clock only moves when the looper is
        // advanced.
        assertEquals(SystemClock.elapsedRealtime(), PipController.pipStartTime)
        // Probe refuses PiP, and the refusal must clear pipActive.
        PipController.activityRef = WeakReference(Robolectric.buildActivity(Probe::class.java).setup().get())
        PipController.enterPip()
        assertFalse(PipController.pipActive)
    }

    @Test
    fun modeChangesTellDartAndSwapTheLayout() {
        activity.flutterEngine.dartExecutor.listen("soldalix/pip") { events.add(it) }
        // ZOOM is set on PipController and the view first, so leaving PiP can be shown to restore
        // it after entering forces FIT.
        PipController.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        // idleFor(0) runs the work already due without moving the clock.
        idleFor(0)
        assertEquals(pip(true), events.last())
        assertFalse(view.useController)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.resizeMode)
        // The enter task lays the views out for PiP again at 450 and 1100 ms.
        view.useController = true
        idleFor(450)
        assertFalse(view.useController)
        view.useController = true
        idleFor(650)
        assertFalse(view.useController)

        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        idleFor(0)
        assertEquals(pip(false), events.last())
        assertTrue(view.useController)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        // Leaving PiP rebinds; the 400 ms that follow must bring no further rebind.
        val rebound = PipController.lastRebindTime
        assertTrue(rebound > 0)
        idleFor(400)
        assertEquals(rebound, PipController.lastRebindTime)
    }

    @Test
    fun configurationChangeRebindsUnlessReboundSinceOrInPip() {
        // A configuration change leads to a rebind within 400 ms.
        activity.onConfigurationChanged(activity.resources.configuration)
        idleFor(400)
        assertTrue(PipController.lastRebindTime > 0)
        activity.onConfigurationChanged(activity.resources.configuration)
        idleFor(100)
        // This rebind is later than the second change, so the pending work finds lastRebindTime at
        // or after its time and skips.
        PipController.rebindView(view, "test")
        val rebound = PipController.lastRebindTime
        idleFor(300)
        assertEquals(rebound, PipController.lastRebindTime)
        // While in PiP, rebindView records no rebind.
        PipController.pipActive = true
        idleFor(10)
        PipController.rebindView(view, "test")
        assertEquals(rebound, PipController.lastRebindTime)
    }

    @Test
    fun stopPausesOnlyOutsidePip() {
        // Outside PiP, onPause and onStop pause playback.
        controller.pause().stop()
        idleUntil { !player.isPlaying() }
        controller.restart().resume()
        player.play()
        idleUntil { player.isPlaying() }
        // In PiP, the same stop leaves the player playing for 500 ms.
        PipController.enterPip()
        controller.pause().stop()
        idleFor(500)
        assertTrue(player.isPlaying())
    }

    @Test
    fun pollReportsPipWhileDartListens() {
        activity.flutterEngine.dartExecutor.listen("soldalix/pip") { events.add(it) }
        PipController.enterPip()
        // Within 250 ms a poll reports PiP to the listener.
        idleFor(250)
        assertEquals(pip(true), events.last())
        // Once Dart cancels, a full second passes with no new events.
        activity.flutterEngine.dartExecutor.cancel("soldalix/pip")
        val count = events.size
        idleFor(1000)
        assertEquals(count, events.size)
    }

    /** An activity that refuses PiP and records the params pushed to it. */
    class Probe : Activity() {
        /**
         * Every params object pushed to this activity, in order; tests read the last.
         */
        val pushed = ArrayList<PictureInPictureParams>()

        override fun enterPictureInPictureMode(params: PictureInPictureParams) = false

        override fun setPictureInPictureParams(params: PictureInPictureParams) {
            pushed.add(params)
        }
    }
}
