/*
 * Stand-in for Flutter's event channels (Flutter's engine is not served): the stream handler,
 * its sink, and the channel that registers a handler on the messenger under a name.
 */
package events

import io.flutter.plugin.common.BinaryMessenger

interface EventStreamHandler {
    fun onListen(arguments: Any?, events: EventStreamSink?)
    fun onCancel()
}

/**
 * Only success here; Flutter's sink also has error and endOfStream.
 */
fun interface EventStreamSink {
    fun success(event: Any?)
}

/** The event channel [name]: the Dart side's listen and cancel on [messenger] reach the handler. */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: EventStreamHandler) {
        messenger.streams[name] = handler
    }
}
