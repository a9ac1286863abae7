// Stand-in for Flutter's MethodCall: a method name and its arguments, as the host sends them.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
