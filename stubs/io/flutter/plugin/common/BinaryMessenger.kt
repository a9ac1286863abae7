// Stand-in for Flutter's BinaryMessenger, with no codec and no threads of its own: the channels
// register their handlers under the channel's name, and the host side (the example, the tests)
// delivers method calls and starts or cancels listening through it.
package io.flutter.plugin.common

open class BinaryMessenger {
    private val methodCallHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodCallHandlers.remove(channel) else methodCallHandlers[channel] = handler
    }

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /**
     * The handler runs at once on the caller's thread with no encoding, unlike Flutter's
     * messenger, which passes encoded messages between threads.
     */
    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = methodCallHandlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }

    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, events)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
