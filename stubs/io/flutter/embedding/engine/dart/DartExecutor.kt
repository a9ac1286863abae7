// Stand-in for the Flutter engine's DartExecutor: the messenger between the plug-in and the app's
// Dart code, played here by the example and the tests.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger() {
    val binaryMessenger: BinaryMessenger
        get() = this
}
