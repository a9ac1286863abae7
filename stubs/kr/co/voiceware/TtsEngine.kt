// Stand-in for the native speech engine behind kr.co.voiceware, which can't be had here: one
// class serves the six speakers, with only the members that VoiceTextPlugin calls. Its licence
// check stays in force: no key is made, so LOADTTS always refuses, no speaker is ever loaded and
// no speech is made. User dictionaries are read from the path given.
package kr.co.voiceware

import java.io.File
import java.io.IOException

open class TtsEngine {
    companion object {
        const val LICENCE_REFUSED = -1
        const val NOT_LOADED = -2
        const val NO_DICT = -3
    }

    private val userDicts = mutableSetOf<Int>()

    fun LOADTTS(dbPath: String, licence: ByteArray?): Int = LICENCE_REFUSED

    fun UNLOADTTS() {
    }

    fun LOADUserDict(dictIdx: Int, path: String): Int {
        try {
            File(path).readBytes()
        } catch (e: IOException) {
            return NO_DICT
        }
        userDicts += dictIdx
        return 0
    }

    fun UNLOADUserDict(dictIdx: Int): Int = if (userDicts.remove(dictIdx)) 0 else NO_DICT

    fun SetPitchSpeedVolumePause(pitch: Int, speed: Int, volume: Int, pause: Int) {
    }

    fun TextToBuffer(mode: Int, text: String?, next: Int, pitch: Int, speed: Int, volume: Int,
                     pause: Int, dictIdx: Int, option: Int): ByteArray? = null

    fun TextToBufferRTN(): Int = NOT_LOADED
}

object ROXANE : TtsEngine()
object LENA : TtsEngine()
object LOLA : TtsEngine()
object SHOW : TtsEngine()
object BRIDGET : TtsEngine()
object ASHLEY : TtsEngine()
