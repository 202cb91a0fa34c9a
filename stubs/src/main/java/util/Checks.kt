/* Stand-in for media3's assertions under the name PipController uses. */
package util

import androidx.media3.common.util.Assertions

object Checks {
    @JvmStatic
    fun checkState(expression: Boolean) = Assertions.checkState(expression)
}
