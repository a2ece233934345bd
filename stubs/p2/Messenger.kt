// Stand-in for the Flutter host: the messenger between the Dart side and the channels' handlers.
package p2

class Messenger {
    internal val handlers = mutableMapOf<String, h_2.Handler>()

    // The Dart side's part: one call delivered to its channel's handler; with none set, the host
    // answers not implemented.
    fun send(channel: String, method: String, argument: Any?, reply: h_2.d_2) {
        handlers[channel]?.onMethodCall(MethodCall(method, argument), reply) ?: reply.c()
    }
}
