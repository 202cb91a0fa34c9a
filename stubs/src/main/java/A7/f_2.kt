/*
 * Stand-in for Flutter's activity (Flutter's engine is not served): when created, it hands its
 * engine's messenger to configureFlutterEngine, as Flutter does.
 */
package A7

import android.app.Activity
import android.os.Bundle

open class f_2 : Activity() {

    /** The engine's messenger; in this stand-in it also plays the Dart side. */
    val messenger = L7.f_2()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(messenger)
    }

    open fun configureFlutterEngine(messenger: L7.f_2) {}
}
