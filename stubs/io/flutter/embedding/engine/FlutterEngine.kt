// Stand-in for the Flutter engine, a host program that can't be had here: it only holds the
// messenger through which the plug-in's channels reach the host side.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * This engine is built without a Context, unlike Flutter's FlutterEngine, whose constructor takes
 * one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
