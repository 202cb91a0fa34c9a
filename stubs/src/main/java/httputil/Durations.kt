/* Stand-in for OkHttp's duration check under the name the app uses; the check is OkHttp's own. */
package httputil

import okhttp3.internal.checkDuration
import java.util.concurrent.TimeUnit

object Durations {
    /** [value] in [unit] as milliseconds; OkHttp refuses a negative, too large or sub-millisecond value. */
    @JvmStatic
    fun check(value: Long, unit: TimeUnit): Int = checkDuration("timeout", value, unit)
}
