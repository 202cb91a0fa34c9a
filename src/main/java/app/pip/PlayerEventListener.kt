/*
 * Keeps the PiP params in step with playback, so the window's play or pause action follows the
 * player's state.
 */
package app.pip

import androidx.media3.common.Player
import androidx.media3.common.VideoSize

/** Pushes the PiP params again when playback starts or stops or the video size changes. */
class PlayerEventListener : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) = PipController.updatePipParams()

    override fun onVideoSizeChanged(videoSize: VideoSize) = PipController.updatePipParams()
}
