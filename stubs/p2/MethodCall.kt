// Stand-in for the Flutter host: one method call, `a` its name and `b` its argument.
package p2

class MethodCall(val a: String, val b: Any?)
