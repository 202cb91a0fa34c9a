/*
 * Runs a numbered command on the shared player; numbers other than 5 do nothing.
 */
package tasks

import app.pip.PipController

/** A task on the shared player, run on the main thread: 5 pauses it. */
class PlayerTask(private val task: Int) : Runnable {
    override fun run() {
        when (task) {
            5 -> PipController.player?.pause()
        }
    }
}
