/*
 * Cuts text into sentences, synthesizes each off the main thread with a gateway built from
 * settings, and plays each clip to its end before starting the next. ChatTtsPlayer keeps one
 * reading job in a main-thread scope and publishes that job's key. playTtsAudio plays a clip from
 * a temp cache file and suspends until the clip ends, fails or is cancelled.
 */
package com.obbevia.privatechat.audio

import android.content.Context
import android.media.MediaPlayer
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.voice.createTtsGateway
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 把文本按句末标点（或每满 120 字）切成句子，标点保留在句末。
 * 切不出任何非空句子时返回原文本。
 */
private fun splitSentences(text: String): List<String> {
    val marks = "。！？!?；;\n"
    val out = mutableListOf<String>()
    val sb = StringBuilder()
    for (ch in text) {
        sb.append(ch)
        // The length check counts the current piece, so 250 characters with no marks become pieces
        // of 120, 120 and 10.
        val flush = marks.contains(ch) || sb.length >= 120
        if (flush) {
            val sentence = sb.toString().trim()
            if (sentence.isNotBlank()) out += sentence
            sb.clear()
        }
    }
    val tail = sb.toString().trim()
    if (tail.isNotBlank()) out += tail
    return if (out.isEmpty()) listOf(text) else out
}

/**
 * 朗读：文本按句切开，逐句经语音合成（按设置选的服务）合成后播放。同一时间只读一段，新的朗读先停掉旧的；
 * [speakingKey] 是正在朗读的 [ChatSpeech.messageKey]，没在读时为 null。[release] 之后不再朗读。
 */
class ChatTtsPlayer(
    private val context: Context,
    private val settings: SettingsRepository
) {
    /**
     * SupervisorJob keeps one failed reading from cancelling the scope. The Main dispatcher keeps
     * key updates and MediaPlayer setup on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var current: Job? = null

    private val _speakingKey = MutableStateFlow<String?>(null)
    val speakingKey: StateFlow<String?> = _speakingKey.asStateFlow()

    /** 开始朗读 [speech]；失败时把错误交给 [onError]。返回的任务读完（或被停下）时结束。 */
    fun play(speech: ChatSpeech, onError: (Exception) -> Unit = {}): Job {
        // Cancelling is asynchronous, so the old job's finally may run after the new key is set.
        // This is why the key is cleared with compare-and-set.
        stop()
        return scope.launch {
            _speakingKey.value = speech.messageKey
            try {
                val gateway = createTtsGateway(settings)
                for (sentence in splitSentences(speech.text)) {
                    // Each sentence is synthesized only after the previous one has finished
                    // playing.
                    val audio = withContext(Dispatchers.IO) { gateway.synthesize(sentence, speech.voiceId, speech.speed, speech.volume) }
                    playTtsAudio(context, audio)
                }
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets stop() end the job without reporting it through
                // onError.
                throw e
            } catch (e: Exception) {
                onError(e)
            } finally {
                // The key is cleared only if it is still this speech's key, so a newer reading's
                // key stays.
                _speakingKey.compareAndSet(speech.messageKey, null)
            }
        }.also { current = it }
    }

    fun stop() {
        current?.cancel()
        current = null
    }

    fun release() {
        stop()
        // After this, play still returns a Job, but the job is cancelled before its body runs.
        scope.cancel()
    }
}

/** 放完一段合成的音频才返回；协程取消时立刻停下。 */
internal suspend fun playTtsAudio(context: Context, audio: ByteArray) {
    // Writes the clip to a uniquely named file in the cache dir so MediaPlayer can open it by
    // path.
    val file = withContext(Dispatchers.IO) { File.createTempFile("tts_", ".mp3", context.cacheDir).apply { writeBytes(audio) } }
    val player = MediaPlayer()
    try {
        suspendCancellableCoroutine { done ->
            player.setOnCompletionListener { if (done.isActive) done.resume(Unit) }
            player.setOnErrorListener { _, what, extra ->
                if (done.isActive) done.resumeWithException(IOException("音频播放失败（$what/$extra）"))
                true
            }
            player.setDataSource(file.path)
            // prepare is synchronous and throws on unreadable data. The exception leaves the
            // suspend block and reaches the caller.
            player.prepare()
            player.start()
        }
    } finally {
        // This runs on success, error and cancellation, so the player and temp file are freed
        // after every clip.
        player.release()
        file.delete()
    }
}
