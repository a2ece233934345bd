// Stand-in for the Flutter host: a method channel, under the name this project uses.
package p2

class h_2(private val messenger: Messenger, private val name: String) {

    fun interface Handler {
        fun onMethodCall(call: MethodCall, result: d_2)
    }

    // The reply to one call: a success, b error, c not implemented.
    interface d_2 {
        fun a(value: Any?)
        fun b(code: String, message: String?, details: Any?)
        fun c()
    }

    fun e(handler: Handler) {
        messenger.handlers[name] = handler
    }
}
