// Stand-in for the Flutter host: the engine's Dart executor, which holds the messenger.
package io.flutter.embedding.engine

import p2.Messenger

class DartExecutor {
    private val messenger = Messenger()

    fun k(): Messenger = messenger
}
