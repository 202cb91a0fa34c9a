/*
 * Sets PiP builder options that exist only from API 31 and leaves the builder untouched on older
 * devices.
 */
package app.pip

import android.app.PictureInPictureParams
import android.os.Build

/** PiP settings that depend on the API level. */
object PipParamsCompat {
    /** From API 31: seamless resize off, as the window shows video. */
    fun configure(builder: PictureInPictureParams.Builder) {
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setSeamlessResizeEnabled(false)
        }
    }
}
