package voicetext.flutter

import java.io.File
import kr.co.voiceware.TtsEngine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceTextPluginTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets its own attached plug-in
     * and an empty event list.
     */
    private val host = VoiceTextHost()

    @Test
    fun attachCopiesTheDictionaryAndAnswersOnTheChannel() {
        val copied = File(host.binding.applicationContext.filesDir, "userdict.txt")
        // The path is relative to the module root, so the copy must match the bundled asset byte
        // for byte.
        assertArrayEquals(File("src/main/assets/dict/userdict.txt").readBytes(), copied.readBytes())
        assertEquals("success()", host.call("unloadTTS", "ROXANE"))
    }

    @Test
    fun everySpeakerReachesTheEngine() {
        for (speaker in listOf("ROXANE", "LENA", "LOLA", "SHOW", "BRIDGET", "ASHLEY")) {
            // The refused licence comes back as a successful answer holding -1, not as an error.
            assertEquals("success(${TtsEngine.LICENCE_REFUSED})", host.call("loadTTS", speaker))
            assertEquals("success()", host.call("setPitchSpeedVolumePause", voice(speaker)))
            assertEquals("success()", host.call("unloadTTS", speaker))
            // Dictionary calls still succeed after the refused load, because loading a dictionary
            // only reads the file.
            assertEquals("success(0)", host.call("loadUserDict", dict(speaker) + ("filename" to "userdict.txt")))
            assertEquals("success(0)", host.call("unloadUserDict", dict(speaker)))
            assertEquals("error(${TtsEngine.NOT_LOADED})", host.call("playTTS", text(speaker, "Hello")))
        }
    }

    @Test
    fun speakerNamesAreMatchedExactly() {
        // Lower-case names fail in all six methods, so the speaker lookup is case-sensitive.
        val calls = listOf("loadTTS" to "roxane", "unloadTTS" to "roxane",
                "setPitchSpeedVolumePause" to voice("roxane"), "playTTS" to text("roxane", "Hello"),
                "loadUserDict" to dict("roxane") + ("filename" to "userdict.txt"), "unloadUserDict" to dict("roxane"))
        for ((method, arguments) in calls)
            assertEquals(method, "error(speaker not exist.)", host.call(method, arguments))
    }

    @Test
    fun aUserDictionaryMustBeReadableToLoadAndLoadedToUnload() {
        // A file that can't be read answers NO_DICT, and so does unloading an index that was never
        // loaded.
        assertEquals("error(${TtsEngine.NO_DICT})", host.call("loadUserDict", dict("LENA") + ("filename" to "missing.txt")))
        assertEquals("error(${TtsEngine.NO_DICT})", host.call("unloadUserDict", dict("LENA")))
        assertEquals("success(0)", host.call("loadUserDict", dict("LENA") + ("filename" to "userdict.txt")))
        assertEquals("success(0)", host.call("unloadUserDict", dict("LENA")))
        // A second unload fails because the first one removed index 0; the test ends with nothing
        // loaded.
        assertEquals("error(${TtsEngine.NO_DICT})", host.call("unloadUserDict", dict("LENA")))
    }

    @Test
    fun speechThatTheEngineRefusesSendsNoEvent() {
        host.listen()
        assertEquals("error(${TtsEngine.NOT_LOADED})", host.call("playTTS", text("ASHLEY", "Hello")))
        host.runMainLooper()
        // A refused play sends no event, even after the looper runs.
        assertEquals(listOf<String>(), host.events)
    }

    @Test
    fun blankTextAnswersZeroAndSendsTheEventOnlyToAListener() {
        host.listen()
        assertEquals("success(0)", host.call("playTTS", text("ASHLEY", " ")))
        // The answer arrives at once, but the event waits in the main looper until it is idled.
        assertEquals(listOf<String>(), host.events)
        host.runMainLooper()
        assertEquals(listOf("event(0)"), host.events)
        host.cancel()
        // This map has no ttsText and an unknown speaker, yet it answers 0, so missing text is
        // handled before the speaker is checked; no event follows, because the sink was cancelled.
        assertEquals("success(0)", host.call("playTTS", voice("NOBODY")))
        host.runMainLooper()
        assertEquals(listOf("event(0)"), host.events)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertEquals("not implemented", host.call("speak", "Hello"))
    }

    @Test
    fun afterDetachingACallReachesNoHandler() {
        // Detaching removes the handler, so the messenger answers not implemented.
        host.plugin.onDetachedFromEngine(host.binding)
        assertEquals("not implemented", host.call("loadTTS", "ROXANE"))
    }
}
