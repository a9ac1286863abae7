/*
 * Plays the Flutter host and the app's Dart side for the plug-in. VoiceTextHost attaches a new
 * VoiceTextPlugin when it is built, sends each call through the engine's messenger and turns the
 * reply into a string such as success(0), error(code) or not implemented. Events that reach a
 * listening sink are collected in a list. The example runs a fixed script of calls, then idles the
 * main looper so that queued events can be printed.
 */
package voicetext.flutter

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as the Flutter engine and an app's Dart code play it: attaches the plug-in to
 * an engine stand-in and writes each answer and event as a line of text.
 */
class VoiceTextHost {
    val engine = FlutterEngine()
    /**
     * The binding uses Robolectric's application, so the copied user dictionary lands in that
     * application's filesDir.
     */
    val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), engine)
    val plugin = VoiceTextPlugin().also { it.onAttachedToEngine(binding) }
    val events = mutableListOf<String>()

    /**
     * Register the sink before any call whose event is wanted, because a call made earlier records
     * nothing.
     */
    fun listen() = engine.dartExecutor.listen("voicetextflutter/playcallback", null, object : EventChannel.EventSink {
        override fun success(event: Any?) {
            events += "event($event)"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            events += "error event($errorCode)"
        }
    })

    fun cancel() = engine.dartExecutor.cancel("voicetextflutter/playcallback", null)

    /**
     * The messenger runs the handler inside invokeMethod, so only a reply given during the call is
     * read here; a reply given later leaves "no answer".
     */
    fun call(method: String, arguments: Any?): String {
        var answer = "no answer"
        engine.dartExecutor.invokeMethod("voicetextflutter", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = "success($result)"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error($errorCode)"
            }

            override fun notImplemented() {
                answer = "not implemented"
            }
        })
        return answer
    }

    fun runMainLooper() = shadowOf(Looper.getMainLooper()).idle()
}

fun voice(speaker: String) = mapOf("speaker" to speaker, "pitch" to 100, "speed" to 100, "volume" to 100, "pause" to 300)

/**
 * Adding maps keeps every key of voice, so a playTTS call carries pitch, speed, volume and pause
 * as well as the text.
 */
fun text(speaker: String, ttsText: String) = voice(speaker) + mapOf("ttsText" to ttsText, "dictidx" to 0)

fun dict(speaker: String) = mapOf("speaker" to speaker, "dictidx" to 0)

/** The start: run with `mvn test -Dtest=VoiceTextExample`; it prints every answer and event. */
@RunWith(RobolectricTestRunner::class)
class VoiceTextExample {
    @Test
    fun run() {
        val host = VoiceTextHost()
        host.listen()
        // The script fails on purpose: NOBODY is no speaker, one text is empty, and speak is no
        // method, so errors and not implemented show beside the successes.
        val calls = listOf(
                "loadTTS" to "ROXANE",
                "loadTTS" to "NOBODY",
                "setPitchSpeedVolumePause" to voice("ROXANE"),
                "loadUserDict" to dict("ROXANE") + ("filename" to "userdict.txt"),
                "playTTS" to text("ROXANE", "Hello from the plug-in."),
                "playTTS" to text("ROXANE", ""),
                "unloadUserDict" to dict("ROXANE"),
                "unloadTTS" to "ROXANE",
                "unloadTTS" to "NOBODY",
                "speak" to null)
        for ((method, arguments) in calls)
            println("$method $arguments -> ${host.call(method, arguments)}")
        // Events are posted to the main looper, so they are printed after all the answers.
        host.runMainLooper()
        host.events.forEach(::println)
    }
}
