// Stand-in for the Flutter host: the messenger between the Dart side and the channels' handlers.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    // The Dart side's part: one call delivered to its channel's handler; with none set, the host
    // answers not implemented.
    fun send(channel: String, method: String, argument: Any?, reply: MethodChannel.Result) {
        // The handler runs inside send in this stub, while in Flutter a message from Dart arrives
        // asynchronously.
        handlers[channel]?.onMethodCall(MethodCall(method, argument), reply) ?: reply.notImplemented()
    }
}
