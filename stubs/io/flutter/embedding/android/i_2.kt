// Stand-in for the Flutter host: its activity, under the name this project uses.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.a_2

open class i_2 : Activity() {

    // Kept so that the Dart side's part can reach the messenger.
    lateinit var engine: a_2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // As the host does, the engine is made with the activity and handed to E.
        engine = a_2()
        E(engine)
    }

    open fun E(flutterEngine: a_2) {}
}
