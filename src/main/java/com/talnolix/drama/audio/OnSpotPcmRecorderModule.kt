/*
 * Records microphone audio as 16 kHz mono 16-bit PCM into a WAV file under the app cache, exposed
 * to JavaScript as async start and stop functions. Start builds an AudioRecord, writes a 44-byte
 * empty header placeholder, then launches a worker thread that appends raw reads for as long as
 * the shared `recording` flag stays true. Stop clears the flag, stops the recorder, joins the
 * worker, rethrows any error the worker saved, and then fills in the header from the final file
 * length. `releaseRecorder` resets all shared state after every stop, after a failed start, before
 * each start and on module destroy.
 */
package com.talnolix.drama.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class OnSpotPcmRecorderModule : Module() {
    /**
     * Read by the worker on every loop pass; cleared by stop, by release, or by the worker itself
     * when a read fails.
     */
    private val recording = AtomicBoolean(false)
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    private var outputFile: File? = null
    /**
     * Set only by the worker when its loop throws; stop rethrows it once the worker has been
     * joined.
     */
    private var recordingError: Throwable? = null
    private var startedAtMs: Long = 0L

    override fun definition() = ModuleDefinition {
        Name("OnSpotPcmRecorder")

        AsyncFunction("start") {
            startRecording()
        }

        AsyncFunction("stop") {
            stopRecording()
        }

        OnDestroy {
            releaseRecorder()
        }
    }

    @Synchronized
    private fun startRecording(): String {
        // A second start while one is running is rejected rather than replacing the active
        // recorder.
        if (recording.get()) {
            throw IllegalStateException("PCM recording is already active.")
        }
        // A worker whose read failed keeps its recorder until stop; release it before it is replaced.
        releaseRecorder()

        val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
        try {
            val minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // getMinBufferSize reports failure with a negative error code instead of throwing, so
            // this check turns that code into an exception.
            if (minBufferSize <= 0) {
                throw IllegalStateException("Unable to determine AudioRecord buffer size: $minBufferSize")
            }

            // One second of audio is 16000 × 1 × 2 = 32000 bytes, so the buffer holds at least one
            // second. For example, if the minimum were 1280, the result would be max(2560, 32000)
            // = 32000.
            val bufferSize = max(minBufferSize * 2, SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8))
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
            )

            // This recorder is not yet stored in `audioRecord`, so the outer catch's
            // releaseRecorder would not free it; it is released here instead.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                throw IllegalStateException("AudioRecord initialization failed.")
            }

            val recordingDir = File(context.cacheDir, "onspot-recordings").apply { mkdirs() }
            val file = File(recordingDir, "recording-${System.currentTimeMillis()}.wav")

            // Reserve space for the WAV header, which is filled in when recording stops.
            FileOutputStream(file).use { output ->
                output.write(ByteArray(WAV_HEADER_SIZE))
            }

            // These fields and the flag are set before the worker starts, because the worker loop
            // exits at once if it sees `recording` as false.
            audioRecord = record
            outputFile = file
            recordingError = null
            startedAtMs = System.currentTimeMillis()
            recording.set(true)

            record.startRecording()
            recordingThread = Thread({
                try {
                    FileOutputStream(file, true).use { output ->
                        val buffer = ByteArray(bufferSize)
                        while (recording.get()) {
                            // A negative result is an error code, and zero means no data was read.
                            val bytesRead = record.read(buffer, 0, buffer.size)
                            if (bytesRead > 0) {
                                output.write(buffer, 0, bytesRead)
                                continue
                            }

                            // A negative read after stop has cleared the flag ends the loop
                            // quietly; only a negative read while still recording counts as a
                            // failure.
                            if (bytesRead < 0 && recording.get()) {
                                throw IllegalStateException("AudioRecord read failed: $bytesRead")
                            }

                            // A zero-byte read while still recording retries the read; after stop
                            // it ends the loop.
                            if (!recording.get()) {
                                break
                            }
                        }
                        output.flush()
                    }
                } catch (throwable: Throwable) {
                    // The recorder and file stay assigned after this, so a later stop still finds
                    // them, rethrows this error and then releases them.
                    recordingError = throwable
                    recording.set(false)
                }
            }, "OnSpotPcmRecorder")
            recordingThread?.start()

            return Uri.fromFile(file).toString()
        } catch (throwable: Throwable) {
            releaseRecorder()
            throw throwable
        }
    }

    @Synchronized
    private fun stopRecording(): Map<String, Any> {
        val file = outputFile ?: throw IllegalStateException("PCM recording is not active.")
        // After a worker failure the flag is already false but the thread field is still set, so
        // stop goes on and reports the saved error.
        if (!recording.get() && recordingThread == null) {
            throw IllegalStateException("PCM recording is not active.")
        }

        // Wall-clock time; clamping to zero keeps the duration non-negative if the clock was set
        // back.
        val durationMs = max(0L, System.currentTimeMillis() - startedAtMs)
        recording.set(false)

        try {
            // Stopping the recorder also releases a worker that is blocked in read.
            audioRecord?.stop()
        } catch (_: IllegalStateException) {
            // Ignore stop failures.
        }

        try {
            // Waits at most three seconds for the worker to flush and close its stream.
            recordingThread?.join(3000)
            if (recordingThread?.isAlive == true) {
                throw IllegalStateException("Timed out while stopping PCM recording.")
            }

            recordingError?.let { throw it }
            // The header is written only after the worker has finished, so the file length is
            // final; on any error above it is skipped.
            writeWavHeader(file)

            return mapOf(
                "recordingUri" to Uri.fromFile(file).toString(),
                "durationMs" to durationMs.toDouble(),
            )
        } finally {
            // Runs on both success and failure so the next start begins with empty state; the WAV
            // file itself stays on disk.
            releaseRecorder()
        }
    }

    @Synchronized
    private fun releaseRecorder() {
        // The flag is cleared first so that a worker still running leaves its loop before the join
        // below.
        recording.set(false)
        try {
            audioRecord?.release()
        } catch (_: Throwable) {
            // Ignore release failures.
        }
        // The worker shares the flag and the error field with the next recording, so it must end first.
        recordingThread?.join(3000)
        audioRecord = null
        recordingThread = null
        outputFile = null
        recordingError = null
        startedAtMs = 0L
    }

    private fun writeWavHeader(file: File) {
        // Everything after the 44-byte header is sample data; for example, one second of audio
        // gives a 32044-byte file and a dataSize of 32000.
        val dataSize = (file.length() - WAV_HEADER_SIZE).coerceAtLeast(0L)
        RandomAccessFile(file, "rw").use { wav ->
            val byteRate = SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8)
            val blockAlign = CHANNELS * (BITS_PER_SAMPLE / 8)

            wav.seek(0)
            wav.writeBytes("RIFF")
            // The RIFF size counts everything after its own 8 bytes, which is the 36 remaining
            // header bytes plus the data.
            wav.writeLittleEndianInt((36 + dataSize).toInt())
            wav.writeBytes("WAVE")
            wav.writeBytes("fmt ")
            // This is a 16-byte fmt chunk with format 1 (PCM), a byte rate of 32000 and a block
            // align of 2.
            wav.writeLittleEndianInt(16)
            wav.writeLittleEndianShort(1)
            wav.writeLittleEndianShort(CHANNELS)
            wav.writeLittleEndianInt(SAMPLE_RATE)
            wav.writeLittleEndianInt(byteRate)
            wav.writeLittleEndianShort(blockAlign)
            wav.writeLittleEndianShort(BITS_PER_SAMPLE)
            wav.writeBytes("data")
            wav.writeLittleEndianInt(dataSize.toInt())
        }
    }

    /**
     * WAV fields are little-endian, while RandomAccessFile.writeInt writes big-endian, so the
     * bytes are written low byte first by hand.
     */
    private fun RandomAccessFile.writeLittleEndianInt(value: Int) {
        write(value and 0xFF)
        write((value shr 8) and 0xFF)
        write((value shr 16) and 0xFF)
        write((value shr 24) and 0xFF)
    }

    /**
     * Only the low 16 bits of the value are written.
     */
    private fun RandomAccessFile.writeLittleEndianShort(value: Int) {
        write(value and 0xFF)
        write((value shr 8) and 0xFF)
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        private const val WAV_HEADER_SIZE = 44
    }
}
