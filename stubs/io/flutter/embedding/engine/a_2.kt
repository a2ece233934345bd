// Stand-in for the Flutter host: the engine, under the name this project uses.
package io.flutter.embedding.engine

class a_2 {
    private val executor = DartExecutor()

    fun k(): DartExecutor = executor
}
