/* Stand-in for OkHttp's duration check under the name the app uses. */
package httputil

import java.util.concurrent.TimeUnit

object Durations {
    /** [value] in [unit] as milliseconds; a negative, too large or sub-millisecond value is refused. */
    @JvmStatic
    fun check(value: Long, unit: TimeUnit): Int {
        require(value >= 0) { "timeout < 0" }
        val millis = unit.toMillis(value)
        require(millis <= Int.MAX_VALUE) { "timeout too large" }
        require(millis > 0 || value == 0L) { "timeout too small" }
        return millis.toInt()
    }
}
