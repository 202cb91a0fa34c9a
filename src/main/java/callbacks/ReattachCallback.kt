/*
 * Rebinds each PlayerView in PipController.views, but only when no rebind has been recorded at or
 * after the scheduling time, so one later rebind cancels every pending callback.
 */
package callbacks

import androidx.media3.ui.PlayerView
import app.pip.PipController

/**
 * Rebinds every registered view unless a rebind happened since [time] (elapsedRealtime, like
 * lastRebindTime). [n] tells the scheduling caller apart in the log.
 */
class ReattachCallback(private val time: Long, private val n: Int) : Runnable {
    override fun run() {
        if (PipController.lastRebindTime >= time) return
        // A copy is iterated, so changes to the views set during rebinding cannot break the loop.
        for (view in PipController.views.toList()) {
            PipController.rebindView(view as PlayerView, "reattach $n")
        }
    }
}
