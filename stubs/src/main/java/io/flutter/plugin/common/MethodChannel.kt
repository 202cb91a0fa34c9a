/*
 * Stand-in for Flutter's messaging (Flutter's engine is not served): the binary messenger, the
 * method channel, its call and its result. The messenger lives in memory and plays the Dart side
 * for runs and tests.
 */
package io.flutter.plugin.common

import events.EventStreamHandler
import events.EventStreamSink

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    internal val streams = HashMap<String, EventStreamHandler>()

    /** What the app sent to the Dart side: channel, method, arguments. */
    val sent = ArrayList<Triple<String, String, Any?>>()

    /** The Dart side calls [method] on [channel]; the app's answer lands in the [Reply]. */
    fun invoke(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }

    /** The Dart side listens to the event channel [channel]. */
    fun listen(channel: String, sink: EventStreamSink) = streams.getValue(channel).onListen(null, sink)

    fun cancel(channel: String) = streams.getValue(channel).onCancel()
}

/** The method channel [name] on [messenger]. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /** Sets the handler of the Dart side's calls. */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        // Null is not accepted here; in Flutter, passing null removes the channel's handler.
        messenger.handlers[name] = handler
    }

    /** Sends a call to the Dart side, which handles none: [callback] hears "not implemented". */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.sent.add(Triple(name, method, arguments))
        callback?.notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

/** A call: the method name and its arguments. */
class MethodCall(@JvmField val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

/** The answer as the Dart side sees it: a value, or an error code ("notImplemented" for notImplemented). */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = errorCode
        done = true
    }

    override fun notImplemented() = error("notImplemented", null, null)
}
