/*
 * Checks the PCM recorder module through its start and stop functions, called as the Expo host
 * calls them. Robolectric's AudioRecord is fed either by a Microphone or by a source whose reads
 * fail. Each test gets a fresh module whose React context is the Robolectric application. start
 * resolves a file URI in the app cache. stop resolves a map with recordingUri and durationMs, and
 * leaves a 44-byte WAV header followed by the raw samples. Only one recording is active at a time:
 * a second start rejects, and stop or onDestroy ends it.
 */
package com.talnolix.drama.audio

import android.media.AudioRecord
import android.net.Uri
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import stubs.HostPromise
import stubs.Microphone

@RunWith(RobolectricTestRunner::class)
class OnSpotPcmRecorderModuleTest {
    private val module = OnSpotPcmRecorderModule()
    private lateinit var recorder: ModuleDefinitionData

    @Before
    fun setUp() {
        module.appContext.reactContext = RuntimeEnvironment.getApplication()
        recorder = module.definition()
        // Default source for every test: it holds no samples, so each read waits 10 ms and returns
        // 0 bytes.
        Microphone(ByteArray(0)).plugIn()
    }

    private fun call(function: String) = HostPromise().also { recorder.call(function, it) }

    @Test
    fun recordsTheFedSamplesAsA16kHzMonoWav() {
        // 3200 bytes is 1600 16-bit samples, which is 100 ms at 16 kHz mono. The multiplied index
        // gives a varying pattern, so a shifted or dropped byte shows up in assertArrayEquals.
        val pcm = ByteArray(3200) { (it * 7).toByte() }
        val microphone = Microphone(pcm).apply { plugIn() }

        val uri = call("start").value as String
        // Waits until the reader has taken all 3200 bytes. Stopping earlier could leave samples
        // out of the file.
        microphone.awaitUsedUp()
        val result = call("stop").value as Map<*, *>

        assertTrue(uri, Regex("file://.*/cache/onspot-recordings/recording-\\d+\\.wav").matches(uri))
        assertEquals(uri, result["recordingUri"])
        assertTrue((result["durationMs"] as Double) >= 0.0)
        val wav = File(Uri.parse(uri).path!!).readBytes()
        val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF size is the file length minus 8: the 36 header bytes after it plus the data,
        // here 36 + 3200 = 3236.
        assertEquals(36 + pcm.size, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        // Format chunk: size 16, PCM tag 1, one channel, 16000 Hz. Byte rate is 16000 × 1 channel
        // × 2 bytes = 32000, block align is 1 × 2 = 2, and there are 16 bits per sample.
        assertEquals(16, header.getInt(16))
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(16000, header.getInt(24))
        assertEquals(32000, header.getInt(28))
        assertEquals(2, header.getShort(32).toInt())
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        // The data size equals the PCM length, and the samples follow the header unchanged.
        assertEquals(pcm.size, header.getInt(40))
        assertArrayEquals(pcm, wav.copyOfRange(44, wav.size))
    }

    @Test
    fun onDestroyReleasesARecordingSoThatANewStartWorks() {
        call("start")
        // onDestroy during a recording must release it and clear the active state, or the next
        // start would reject as already active.
        recorder.onDestroy()

        assertTrue(call("start").value.toString().startsWith("file://"))
        assertTrue(call("stop").value is Map<*, *>)
    }

    @Test
    fun startAndStopRejectWhenTheStateIsWrong() {
        assertEquals("PCM recording is not active.", call("stop").message)

        call("start")
        assertEquals("PCM recording is already active.", call("start").message)

        // With the context gone, start rejects with ERR_REACT_CONTEXT_LOST. onDestroy first ends
        // the recording started above, so an already-active rejection can't answer instead.
        module.appContext.reactContext = null
        recorder.onDestroy()
        assertEquals("ERR_REACT_CONTEXT_LOST", call("start").code)
    }

    @Test
    fun stopRethrowsAFailedReadAndANewStartReleasesItsRecorder() {
        val records = mutableListOf<AudioRecord>()
        // Joins every thread named OnSpotPcmRecorder, which waits until each reading loop has
        // ended after its failed read.
        val awaitWorkers = { Thread.getAllStackTraces().keys.filter { it.name == "OnSpotPcmRecorder" }.forEach { it.join() } }
        // Replaces the microphone with a source whose every read returns ERROR_INVALID_OPERATION
        // (-3). It also keeps each AudioRecord the module creates.
        ShadowAudioRecord.setSourceProvider {
            records += it
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean) =
                    AudioRecord.ERROR_INVALID_OPERATION
            }
        }
        call("start")
        awaitWorkers()

        // stop rejects with the read failure that the reading thread met. That failure also ends
        // the recording, so a second stop has no result.
        val stopped = call("stop")
        assertEquals("AudioRecord read failed: -3", stopped.message)
        assertNull(call("stop").value)

        // A recording that failed on its own is released by the next start. Its AudioRecord ends
        // up STATE_UNINITIALIZED, the state that release() leaves.
        call("start")
        awaitWorkers()
        val failed = records.last()
        call("start")
        assertEquals(AudioRecord.STATE_UNINITIALIZED, failed.state)
        // Ends the recording of the third start.
        recorder.onDestroy()
    }
}
