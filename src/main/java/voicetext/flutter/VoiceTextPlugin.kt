/*
 * Bridges a Flutter method channel to six text-to-speech speaker classes, picking the class by the
 * speaker name string sent from Dart. On attach it copies bundled database and dictionary assets
 * into the app's files directory and reads a verification blob, which the load calls later pass to
 * the speaker along with that directory. Playback is asynchronous: playTTS returns once a size
 * probe succeeds, while a background thread synthesizes chunks into a streaming AudioTrack and
 * reports completion or failure through the "voicetextflutter/playcallback" event channel, posted
 * on the main thread. Unknown speaker names become Int.MIN_VALUE or false, which onMethodCall
 * turns into a "speaker not exist." error.
 */
package voicetext.flutter

import android.content.res.AssetManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream

import kotlin.concurrent.thread

import kr.co.voiceware.ASHLEY
import kr.co.voiceware.BRIDGET
import kr.co.voiceware.LENA
import kr.co.voiceware.LOLA
import kr.co.voiceware.ROXANE
import kr.co.voiceware.SHOW

/**
 * One instance serves both channels, and the speaker name is matched again on every call, so this
 * class keeps no record of which speakers are loaded.
 */
class VoiceTextPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel

    /**
     * Absolute path of the app's files directory, assigned in onAttachedToEngine; the copied asset
     * files live here and every load call builds its paths from it.
     */
    private lateinit var filesDirPath : String

    /**
     * Maps each speaker name to the bytes handed to LOADTTS; onAttachedToEngine stores one shared
     * array under all six names.
     */
    private val speakerData = mutableMapOf<String, ByteArray>()

    /**
     * Returns the speaker's LOADTTS code, or Int.MIN_VALUE when the name matches none of the six;
     * a matched name with no speakerData entry passes null.
     */
    private fun loadSpeaker(speaker: String): Int {
        return when(speaker) {
            "ROXANE" -> ROXANE.LOADTTS(filesDirPath, speakerData[speaker])
            "LENA" -> LENA.LOADTTS(filesDirPath, speakerData[speaker])
            "LOLA" -> LOLA.LOADTTS(filesDirPath, speakerData[speaker])
            "SHOW" -> SHOW.LOADTTS(filesDirPath, speakerData[speaker])
            "BRIDGET" -> BRIDGET.LOADTTS(filesDirPath, speakerData[speaker])
            "ASHLEY" -> ASHLEY.LOADTTS(filesDirPath, speakerData[speaker])
            else -> Int.MIN_VALUE
        }
    }

    /**
     * The dictionary file is looked up by bare name inside filesDirPath, where onAttachedToEngine
     * copied the "dict" assets, so "user.txt" becomes filesDirPath/user.txt.
     */
    private fun loadUserDict(speaker: String, dictIdx: Int, filename: String): Int {
        return when(speaker) {
            "ROXANE" -> ROXANE.LOADUserDict(dictIdx, filesDirPath + File.separator + filename)
            "LENA" -> LENA.LOADUserDict(dictIdx, filesDirPath + File.separator + filename)
            "LOLA" -> LOLA.LOADUserDict(dictIdx, filesDirPath + File.separator + filename)
            "SHOW" -> SHOW.LOADUserDict(dictIdx, filesDirPath + File.separator + filename)
            "BRIDGET" -> BRIDGET.LOADUserDict(dictIdx, filesDirPath + File.separator + filename)
            "ASHLEY" -> ASHLEY.LOADUserDict(dictIdx, filesDirPath + File.separator + filename)
            else -> Int.MIN_VALUE
        }
    }

    /**
     * Set by the event channel's onListen and cleared by onCancel; every send uses ?. so events
     * are dropped while no Dart listener is attached.
     */
    private var eventSink: EventChannel.EventSink? = null

    /**
     * Events are posted through this handler so the sink is called on the main thread, even when
     * the playback thread produces them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns before playback ends: 0 once the size probe succeeds, the negative probe code on
     * failure, or Int.MIN_VALUE for an unknown speaker; the end of playback is signalled only
     * through eventSink.
     */
    private fun playText(speaker: String, text: String, pitch: Int, speed: Int, volume: Int, pause: Int, dictIdx: Int): Int {
        val rtn = when(speaker) {
            "ROXANE" -> {
                // A call with null text and all -1 arguments comes first, and its TextToBufferRTN
                // value is used below as a buffer size when positive and as an error code when
                // negative.
                ROXANE.TextToBuffer(0, null, -1, -1, -1, -1, -1, -1, -1)
                ROXANE.TextToBufferRTN()
            }
            "LENA" -> {
                LENA.TextToBuffer(0, null, -1, -1, -1, -1, -1, -1, -1)
                LENA.TextToBufferRTN()
            }
            "LOLA" -> {
                LOLA.TextToBuffer(0, null, -1, -1, -1, -1, -1, -1, -1)
                LOLA.TextToBufferRTN()
            }
            "SHOW" -> {
                SHOW.TextToBuffer(0, null, -1, -1, -1, -1, -1, -1, -1)
                SHOW.TextToBufferRTN()
            }
            "BRIDGET" -> {
                BRIDGET.TextToBuffer(0, null, -1, -1, -1, -1, -1, -1, -1)
                BRIDGET.TextToBufferRTN()
            }
            "ASHLEY" -> {
                ASHLEY.TextToBuffer(0, null, -1, -1, -1, -1, -1, -1, -1)
                ASHLEY.TextToBufferRTN()
            }
            else -> return Int.MIN_VALUE
        }

        if (rtn < 0)
            return rtn
 
        // The same rate, channel mask and encoding are used for this size query and for the
        // AudioTrack built in the thread.
        val samplerate = 16000
        val channelconfig = AudioFormat.CHANNEL_OUT_MONO
        val audioformat = AudioFormat.ENCODING_PCM_16BIT
        var bs = AudioTrack.getMinBufferSize(samplerate, channelconfig, audioformat)

        // The buffer is never smaller than the minimum size the AudioTrack needs
        if (rtn > bs)
            // bs is thus the larger of the platform minimum and the probe value; with a minimum of
            // 1280 and a probe of 3200 it becomes 3200.
            bs = rtn

        // Synthesize the text chunk by chunk on a background thread and stream it to an AudioTrack
        thread {
            // Created lazily from the first chunk, so a synthesis that yields no bytes never opens
            // an audio track.
            var audio : AudioTrack? = null

            try {
                var err = 0
                // 0 on the first TextToBuffer call and 1 on every later one; the text and other
                // arguments stay the same, only this flag changes between calls.
                var next = 0
                while (true) {
                    val bytes =  when(speaker) {
                        "SHOW" -> {
                            val b = SHOW.TextToBuffer(0, text, next, pitch, speed, volume, pause, dictIdx, -1)
                            err = SHOW.TextToBufferRTN()
                            b
                        }
                        "ASHLEY" -> {
                            val b = ASHLEY.TextToBuffer(0, text, next, pitch, speed, volume, pause, dictIdx, -1)
                            err = ASHLEY.TextToBufferRTN()
                            b
                        }
                        "LOLA" -> {
                            val b = LOLA.TextToBuffer(0, text, next, pitch, speed, volume, pause, dictIdx, -1)
                            err = LOLA.TextToBufferRTN()
                            b
                        }
                        "LENA" -> {
                            val b = LENA.TextToBuffer(0, text, next, pitch, speed, volume, pause, dictIdx, -1)
                            err = LENA.TextToBufferRTN()
                            b
                        }
                        "BRIDGET" -> {
                            val b = BRIDGET.TextToBuffer(0, text, next, pitch, speed, volume, pause, dictIdx, -1)
                            err = BRIDGET.TextToBufferRTN()
                            b
                        }
                        "ROXANE" -> {
                            val b = ROXANE.TextToBuffer(0, text, next, pitch, speed, volume, pause, dictIdx, -1)
                            err = ROXANE.TextToBufferRTN()
                            b
                        }
                        else -> null
                    }
                    // A null chunk ends the loop without writing; the thread still waits, releases
                    // any track and posts success(0), so Dart sees completion rather than an
                    // error.
                    if (bytes == null) {
                        println("TextToBuffer error ${err}")
                        break
                    } else {
                        if (audio == null) {
                            // The track buffer is capped at the first chunk's size: with bs at
                            // 3200 and a 2000-byte first chunk, the track is built with 2000
                            // bytes.
                            if (bs > bytes.size)
                                bs = bytes.size
                            audio = AudioTrack(AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build(),
                                    AudioFormat.Builder().setEncoding(audioformat)
                                            .setSampleRate(samplerate)
                                            .setChannelMask(channelconfig)
                                            .build(),
                                    bs,
                                    AudioTrack.MODE_STREAM,
                                    AudioManager.AUDIO_SESSION_ID_GENERATE)
                            audio.play()
                        }
                        println("TextToBufferRTN ${err}")
                        println(bytes.size)
                        // In MODE_STREAM this write blocks until the bytes are queued, which paces
                        // the loop to playback speed.
                        audio.write(bytes, 0, bytes.size)
                    }
                    // A nonzero status ends the loop only after its chunk has been written, so the
                    // last chunk is still played.
                    if (err != 0) {
                        break
                    }
                    next = 1
                }
                try {
                    // Fixed two-second wait before stop, flush and release, so queued audio can
                    // finish; the completion event is sent only after it.
                    Thread.sleep(2000)
                } catch (e: InterruptedException) {
                }
                audio?.stop()
                audio?.flush()
                audio?.release()
                // Completion is reported as 0 whether the loop ended on a status code or on a null
                // chunk.
                mainHandler.post {
                    eventSink?.success(0)
                }
            } catch (e:Exception) {
                // Any exception in synthesis or track setup becomes an error event with code
                // "playTTS error" and the exception message.
                println("exception: " + e.localizedMessage)
                mainHandler.post {
                    eventSink?.error("playTTS error", e.localizedMessage, null)
                }
            }
        }
        // The thread has only been started here, so 0 says nothing about whether synthesis will
        // succeed.
        return 0
    }

    /**
     * true means only that the name matched; the library call's own outcome is not checked.
     */
    private fun setPitchSpeedVolumePause(speaker: String, pitch: Int, speed: Int, volume: Int, pause: Int) : Boolean {
        when(speaker) {
            "ROXANE" -> {
                ROXANE.SetPitchSpeedVolumePause(pitch, speed, volume, pause)
                return true
            }
            "LENA" -> {
                LENA.SetPitchSpeedVolumePause(pitch, speed, volume, pause)
                return true
            }
            "LOLA" -> {
                LOLA.SetPitchSpeedVolumePause(pitch, speed, volume, pause)
                return true
            }
            "SHOW" -> {
                SHOW.SetPitchSpeedVolumePause(pitch, speed, volume, pause)
                return true
            }
            "BRIDGET" -> {
                BRIDGET.SetPitchSpeedVolumePause(pitch, speed, volume, pause)
                return true
            }
            "ASHLEY" -> {
                ASHLEY.SetPitchSpeedVolumePause(pitch, speed, volume, pause)
                return true
            }
            else -> return false
        }
    }

    /**
     * As with setPitchSpeedVolumePause, true means only that the name matched and UNLOADTTS was
     * called.
     */
    private fun unloadSpeaker(speaker: String): Boolean {
        when(speaker) {
            "ROXANE" -> {
                ROXANE.UNLOADTTS()
                return true
            }
            "LENA" -> {
                LENA.UNLOADTTS()
                return true
            }
            "LOLA" -> {
                LOLA.UNLOADTTS()
                return true
            }
            "SHOW" -> {
                SHOW.UNLOADTTS()
                return true
            }
            "BRIDGET" -> {
                BRIDGET.UNLOADTTS()
                return true
            }
            "ASHLEY" -> {
                ASHLEY.UNLOADTTS()
                return true
            }
            else -> return false
        }
    }

    /**
     * Returns the library's code, or Int.MIN_VALUE for an unknown speaker; onMethodCall reports
     * other negatives as errors.
     */
    private fun unloadUserDict(speaker: String, dictIdx: Int): Int {
        return when(speaker) {
            "ROXANE" -> ROXANE.UNLOADUserDict(dictIdx)
            "LENA" -> LENA.UNLOADUserDict(dictIdx)
            "LOLA" -> LOLA.UNLOADUserDict(dictIdx)
            "SHOW" -> SHOW.UNLOADUserDict(dictIdx)
            "BRIDGET" -> BRIDGET.UNLOADUserDict(dictIdx)
            "ASHLEY" -> ASHLEY.UNLOADUserDict(dictIdx)
            else -> Int.MIN_VALUE
        }
    }

    /**
     * Always returns a 1,048,576-byte array; one read fills it from the start, and bytes not
     * filled by that read stay zero.
     */
    fun readAsset(assetsManager: AssetManager, filename: String): ByteArray {
        val stream = assetsManager.open(filename)
        val length = 1024*1024
        val bytes = ByteArray(length)
        stream.read(bytes)
        stream.close()
        return bytes
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Method calls arrive on "voicetextflutter" and are handled by onMethodCall.
        channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "voicetextflutter")
        channel.setMethodCallHandler(this)

        // playTTS completion and failure events go out on this channel, through the sink captured
        // in onListen.
        eventChannel = EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, "voicetextflutter/playcallback")
        eventChannel.setStreamHandler(object: EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })

        // Must be set before any method call, since every load call builds paths from it.
        filesDirPath = flutterPluginBinding.applicationContext.filesDir.absolutePath

        val assetsManager = flutterPluginBinding.applicationContext.resources.assets
        // The asset is read once and the same array is stored under all six names.
        val verifyData = readAsset(assetsManager, "verification.txt")
        speakerData["SHOW"] = verifyData
        speakerData["ASHLEY"] = verifyData
        speakerData["LOLA"] = verifyData
        speakerData["LENA"] = verifyData
        speakerData["BRIDGET"] = verifyData
        speakerData["ROXANE"] = verifyData

        //deploy files
        val dbFolder = "vt_db"
        // Every file in vt_db and dict is copied flat into filesDirPath on each attach,
        // overwriting earlier copies; a dict file sharing a name with a vt_db file replaces it,
        // and a null listing throws through !!.
        val assets = assetsManager.list(dbFolder)
        for (fn in assets!!) {
            val inStream = assetsManager.open(dbFolder + File.separator + fn)
            val file = File(filesDirPath, fn)
            inStream.use { FileOutputStream(file).use { outStream -> inStream.copyTo(outStream) } }
        }
        val dictFolder = "dict"
        val dicts = assetsManager.list(dictFolder)
        for (fn in dicts!!) {
            val inStream = assetsManager.open(dictFolder + File.separator + fn)
            val file = File(filesDirPath, fn)
            inStream.use { FileOutputStream(file).use { outStream -> inStream.copyTo(outStream) } }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Declared here but assigned in onAttachedToEngine; reading it before then throws because it
     * is lateinit.
     */
    private lateinit var eventChannel : EventChannel

    /**
     * Dispatches on the method name; loadTTS and unloadTTS take a bare speaker string and the rest
     * take a map, and a missing key or wrong type makes the cast throw.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        println("onMethodCall " + call.method + " " + call.arguments)

        if (call.method == "loadTTS") {
            val speaker = call.arguments as String
            val rtn = loadSpeaker(speaker)
            println("loadTTS result: ${rtn}")

            // Int.MIN_VALUE marks an unknown speaker; any other value, negative included, is
            // returned to Dart as success.
            if (rtn == Int.MIN_VALUE) {
                result.error("speaker not exist.", null, null)
            } else {
                result.success(rtn)
            }
        } else if (call.method == "unloadTTS") {
            val speaker = call.arguments as String
            val rtn = unloadSpeaker(speaker)
            println("unloadTTS result: ${rtn}")

            if (rtn) {
                result.success("")
            } else {
                result.error("speaker not exist.", null, null)
            }
        } else if (call.method == "playTTS") {
            val args = call.arguments as Map<String, Any>

            val ttsText = args["ttsText"] as String?

            if (ttsText.isNullOrBlank()) {
                // Blank or missing text succeeds with 0 and also posts the completion event, so a
                // Dart caller waiting on the event stream is not left waiting.
                result.success(0)
                mainHandler.post {
                    eventSink?.success(0)
                }
                return
            }

            // These keys are read only after the blank check, so a blank request needs no speaker
            // or parameters.
            val speaker = args["speaker"] as String
            val pitch = args["pitch"] as Int
            val speed = args["speed"] as Int
            val volume = args["volume"] as Int
            val pause = args["pause"] as Int
            val dictIdx = args["dictidx"] as Int

            val rtn = playText(speaker, ttsText, pitch, speed, volume, pause, dictIdx)
            println("playTTS result: ${rtn}")

            // A negative code other than Int.MIN_VALUE comes from the size probe and is sent as
            // the error code string, so -3 becomes "-3".
            if (rtn == Int.MIN_VALUE) {
                result.error("speaker not exist.", null, null)
            } else if (rtn < 0) {
                result.error(rtn.toString(), null, null)
            } else {
                result.success(rtn)
            }
        } else if (call.method == "loadUserDict") {
            val args = call.arguments as Map<String, Any>
            val speaker = args["speaker"] as String
            val dictIdx = args["dictidx"] as Int
            val filename = args["filename"] as String

            val rtn = loadUserDict(speaker, dictIdx, filename)
            println("loadUserDict result: ${rtn}")

            if (rtn == Int.MIN_VALUE) {
                result.error("speaker not exist.", null, null)
            } else if (rtn < 0) {
                result.error(rtn.toString(), null, null)
            } else {
                result.success(rtn)
            }
        } else if (call.method == "unloadUserDict") {
            val args = call.arguments as Map<String, Any>
            val speaker = args["speaker"] as String
            val dictIdx = args["dictidx"] as Int

            val rtn = unloadUserDict(speaker, dictIdx)
            println("unloadUserDict result: ${rtn}")

            if (rtn == Int.MIN_VALUE) {
                result.error("speaker not exist.", null, null)
            } else if (rtn < 0) {
                result.error(rtn.toString(), null, null)
            } else {
                result.success(rtn)
            }
        } else if (call.method =="setPitchSpeedVolumePause") {
            val args = call.arguments as Map<String, Any>
            val speaker = args["speaker"] as String
            val pitch = args["pitch"] as Int
            val speed = args["speed"] as Int
            val volume = args["volume"] as Int
            val pause = args["pause"] as Int

            val rtn = setPitchSpeedVolumePause(speaker, pitch, speed, volume, pause)
            println("setPitchSpeedVolumePause result: ${rtn}")

            // Success is reported with an empty string, as for unloadTTS.
            if (rtn) {
                result.success("")
            } else {
                result.error("speaker not exist.", null, null)
            }
        } else {
            result.notImplemented()
        }
    }
}
