// Stand-in for the microphone: feeds Robolectric's AudioRecord with the caller's PCM.
package stubs

import org.robolectric.shadows.ShadowAudioRecord

/** Hands out [pcm] to the recorder's reads; once it is used up, a read waits a little and returns 0. */
class Microphone(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
    @Volatile
    private var position = 0

    fun plugIn() = ShadowAudioRecord.setSourceProvider { this }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val count = minOf(sizeInBytes, pcm.size - position)
        // Ignores isBlocking and returns 0 when drained, whereas a real blocking AudioRecord read
        // waits for samples.
        if (count == 0) {
            Thread.sleep(10)
            return 0
        }
        System.arraycopy(pcm, position, audioData, offsetInBytes, count)
        position += count
        return count
    }

    /** Waits until the recorder has read all of the PCM. */
    fun awaitUsedUp() {
        while (position < pcm.size) Thread.sleep(10)
    }
}
