// Stand-in for the Flutter host: the engine's Dart executor, which holds the messenger.
package io.flutter.embedding.engine.dart

import p2.Messenger

class DartExecutor {
    val binaryMessenger = Messenger()
}
