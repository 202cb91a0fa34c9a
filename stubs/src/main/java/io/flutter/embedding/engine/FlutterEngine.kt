/* Stand-in for Flutter's engine (not served): its Dart executor is the in-memory messenger. */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    /** The engine's messenger; in this stand-in it also plays the Dart side. */
    val dartExecutor = BinaryMessenger()
}
