/*
 * Records the microphone as 16 kHz mono 16-bit PCM and stores each take as a WAV file.
 * startRecording starts a reader thread that drains AudioRecord into a buffer shared with the
 * caller. stopRecording clears the volatile flag, joins that thread and only then writes the temp
 * file. readPcmFromWav walks the RIFF chunks to undo what wavBytes builds.
 */
package com.obbevia.privatechat.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/** 录音与语音识别用的格式：16 kHz、单声道、16 位 PCM。 */
internal const val RECORD_SAMPLE_RATE = 16_000

/** 给 16 位单声道 PCM 加上 44 字节的 WAV 头。 */
internal fun wavBytes(pcm: ByteArray, sampleRate: Int = RECORD_SAMPLE_RATE): ByteArray =
    ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size excludes the first 8 bytes ("RIFF" plus this field): 44 − 8 + data. For
        // 32000 bytes of PCM it is 32036.
        put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        // The fmt chunk is 16 bytes long, with format 1 (PCM), 1 channel, then the sample rate and
        // the byte rate. The byte rate is rate × 2 bytes per mono sample, which is 32000 at 16
        // kHz.
        put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
        // Block align is 2 bytes per frame, followed by 16 bits per sample.
        putShort(2).putShort(16)
        put("data".toByteArray()).putInt(pcm.size).put(pcm)
    }.array()

/**
 * 本机录音：麦克风录成 WAV 存在缓存目录，供语音识别读回 PCM，用完由调用方删除。
 * 同一时间只录一段；[release] 停掉并丢弃没录完的一段。
 */
class LocalAudioController(private val context: Context) {
    private var recorder: AudioRecord? = null
    private var reader: Thread? = null
    // Shared by the reader thread and the caller. Every access synchronizes on this object.
    private val pcm = ByteArrayOutputStream()

    // Volatile so the reader thread's loop sees stopRecording clear the flag.
    @Volatile
    var isRecording = false
        private set

    /** 开始录音；没有麦克风权限或麦克风不可用时返回 false。 */
    @SuppressLint("MissingPermission")
    fun startRecording(): Boolean {
        // A call made while already recording reports success without starting a second recorder.
        if (isRecording) return true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        // Uses at least 3200 bytes, which is 100 ms at 32000 bytes per second.
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            3_200
        )
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )
        // A recorder that fails to set up reports it through its state rather than by throwing, so
        // the state is checked and the recorder released.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        // Clears the previous take before new audio arrives.
        synchronized(pcm) { pcm.reset() }
        record.startRecording()
        recorder = record
        isRecording = true
        reader = thread(name = "LocalAudioController") {
            val buffer = ByteArray(bufferSize)
            while (isRecording) {
                val read = record.read(buffer, 0, buffer.size)
                // A negative read is an error code and ends the loop. isRecording stays true until
                // stopRecording runs.
                if (read < 0) break
                synchronized(pcm) { pcm.write(buffer, 0, read) }
            }
        }
        return true
    }

    /** 停止录音，写成 WAV 文件；没有在录音时返回 null。 */
    fun stopRecording(): RecordedAudio? {
        val record = recorder ?: return null
        isRecording = false
        // Waits for the last chunk to be written before the buffer is read below.
        reader?.join()
        reader = null
        recorder = null
        record.stop()
        record.release()
        val data = synchronized(pcm) { pcm.toByteArray() }
        val file = File.createTempFile("voice_", ".wav", context.cacheDir)
        file.writeBytes(wavBytes(data))
        // Duration is bytes × 1000 / 32000. For example, 48000 bytes give 1500 ms. The 1000L keeps
        // the product a Long.
        return RecordedAudio(file.path, data.size * 1000L / (RECORD_SAMPLE_RATE * 2))
    }

    /** 读出 WAV 文件 data 块里的 PCM；不是 WAV 时抛出。 */
    fun readPcmFromWav(path: String): ByteArray {
        val bytes = File(path).readBytes()
        // Checks the signature: "RIFF" at byte 0 and "WAVE" at byte 8. Chunks start at byte 12.
        require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "不是 WAV 文件" }
        var offset = 12
        while (offset + 8 <= bytes.size) {
            // Each chunk header is a 4-byte id followed by a little-endian 4-byte size.
            val size = ByteBuffer.wrap(bytes, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            // The slice is clipped to the end of the file when the stated size runs past it.
            if (String(bytes, offset, 4) == "data") return bytes.copyOfRange(offset + 8, minOf(offset + 8 + size, bytes.size))
            // Chunks are padded to an even length, so an odd size skips one more byte. A 16-byte
            // fmt chunk at 12 puts the next chunk at 36.
            offset += 8 + size + (size and 1)
        }
        throw IllegalArgumentException("WAV 文件里没有音频数据")
    }

    fun deleteAudio(path: String) {
        File(path).delete()
    }

    fun release() {
        // Stops any take in progress and deletes its file, so nothing is left behind.
        stopRecording()?.let { deleteAudio(it.path) }
    }
}
