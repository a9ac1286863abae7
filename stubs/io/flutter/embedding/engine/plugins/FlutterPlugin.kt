// Stand-in for the Flutter engine's plug-in interface, which can't be had here: only what
// VoiceTextPlugin uses, and the binding that the host (the example, the tests) hands it.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val flutterEngine: FlutterEngine)
}
