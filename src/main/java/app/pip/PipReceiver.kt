/*
 * Turns broadcasts from the PiP window's buttons into play or pause on PipController's shared
 * player, and drops them while no player exists.
 */
package app.pip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The PiP window's actions (com.soldalix.app.PIP_CONTROL): extra "control" plays or pauses the shared player. */
class PipReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val player = PipController.player ?: return
        // A missing or unknown "control" extra matches no branch and does nothing.
        when (intent.getStringExtra("control")) {
            "play" -> player.play()
            "pause" -> player.pause()
        }
    }
}
