/*
 * Turns a finished recording into chat input: it builds an ASR gateway from saved settings, reads
 * PCM from the WAV file and puts any non-blank transcription into the input box. Errors other than
 * cancellation become a short toast.
 */
package com.obbevia.privatechat.ui.group

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.obbevia.privatechat.audio.LocalAudioController
import com.obbevia.privatechat.audio.RecordedAudio
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.voice.AsrRequest
import com.obbevia.privatechat.shared.voice.createAsrGateway
import kotlinx.coroutines.CancellationException

/** 录音转写，结果写入输入框；无论成败都删除录音文件 */
suspend fun transcribeRecording(
    settings: SettingsRepository,
    audioController: LocalAudioController,
    recorded: RecordedAudio,
    ctx: Context,
    inputText: MutableState<String>,
) {
    try {
    // ASR 专用 key 为空时回退到通用 key
    val key = settings.asrApiKey.ifBlank { settings.apiKey }
    val asr = createAsrGateway(
        settings.asrBaseUrl, key,
        settings.asrModelName, settings.asrProvider,
    )
    // The WAV file is read back as PCM because the ASR request is built from PCM.
    val pcm = audioController.readPcmFromWav(recorded.path)
    val result = asr.transcribe(AsrRequest(pcm))
    val text = result.text
    // A blank result leaves the current input text untouched.
    if (text.isNotBlank()) inputText.value = text
    else Toast.makeText(ctx, "没有识别到文字", Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        // Leaving the page is not a failure: no toast, and the caller is cancelled too.
        throw e
    } catch (e: Exception) {
        // The error message is cut to 40 characters, and a null message shows the unknown-error
        // text.
        Toast.makeText(ctx, "语音识别失败：${e.message?.take(40) ?: "未知错误"}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, error and cancellation alike.
        audioController.deleteAudio(recorded.path)
    }
}
