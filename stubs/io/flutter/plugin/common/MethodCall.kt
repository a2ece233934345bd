// Stand-in for the Flutter host: one method call, its name and its argument.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
