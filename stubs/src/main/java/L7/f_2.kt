/*
 * Stand-in for Flutter's messaging (Flutter's engine is not served): the binary messenger (f_2),
 * the method channel (q_2), the call and the result (p_2) under the names the app uses. The
 * messenger lives in memory and plays the Dart side for runs and tests.
 */
package L7

import events.EventStreamHandler
import events.EventStreamSink

class f_2 {
    internal val handlers = HashMap<String, CallHandler>()
    internal val streams = HashMap<String, EventStreamHandler>()

    /** What the app sent to the Dart side: channel, method, arguments. */
    val sent = ArrayList<Triple<String, String, Any?>>()

    /** The Dart side calls [method] on [channel]; the app's answer lands in the [Reply]. */
    fun invoke(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.b()
        return reply
    }

    /** The Dart side listens to the event channel [channel]. */
    fun listen(channel: String, sink: EventStreamSink) = streams.getValue(channel).onListen(null, sink)

    fun cancel(channel: String) = streams.getValue(channel).onCancel()
}

/** The method channel [name] on [messenger]. */
class q_2(private val messenger: f_2, private val name: String) {

    /** Sets the handler of the Dart side's calls. */
    fun b(handler: CallHandler) {
        messenger.handlers[name] = handler
    }

    /** Sends a call to the Dart side, which handles none: [callback] hears "not implemented". */
    fun a(method: String, arguments: Any?, callback: p_2?) {
        messenger.sent.add(Triple(name, method, arguments))
        callback?.b()
    }
}

fun interface CallHandler {
    fun onMethodCall(call: MethodCall, result: p_2)
}

/** A call: [a] is the method name, [a] (key) one argument. */
class MethodCall(@JvmField val a: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T? = arguments[key] as T?
}

/** A call's result: [a] success, [b] not implemented, [c] error. */
interface p_2 {
    fun a(value: Any?)
    fun b()
    fun c(code: String, message: String?, details: Any?)
}

/** The answer as the Dart side sees it: a value, or an error code ("notImplemented" for [b]). */
class Reply : p_2 {
    @Volatile var done = false
    var value: Any? = null
    var error: String? = null

    override fun a(value: Any?) {
        this.value = value
        done = true
    }

    override fun b() = c("notImplemented", null, null)

    override fun c(code: String, message: String?, details: Any?) {
        error = code
        done = true
    }
}
