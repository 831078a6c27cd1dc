/*
 * Converts a finished recording into chat input text. The WAV file's PCM data goes to an ASR
 * gateway built from the ASR settings. Non-blank text replaces the view model's input text; blank
 * text or an error only shows a short toast. Cancellation is rethrown instead of toasted. The
 * recording file is deleted in every outcome.
 */
package com.obbevia.privatechat.ui.chat

import android.content.Context
import android.widget.Toast
import com.obbevia.privatechat.audio.LocalAudioController
import com.obbevia.privatechat.audio.RecordedAudio
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.shared.voice.AsrRequest
import com.obbevia.privatechat.shared.voice.createAsrGateway
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.updateInputText
import kotlinx.coroutines.CancellationException

internal suspend fun transcribeRecording(
    settings: SettingsRepository,
    audioController: LocalAudioController,
    recorded: RecordedAudio,
    context: Context,
    viewModel: MainViewModel
) {
    // The whole chain is inside the try, so a failure while reading the WAV, building the gateway
    // or transcribing ends up in the same error toast.
    try {
        val asrBaseUrl = settings.asrBaseUrl
        val asrApiKey = settings.asrApiKey
        // Falls back to the general API key when no dedicated ASR key is set
        createAsrGateway(
            asrBaseUrl,
            if (asrApiKey.isBlank()) settings.apiKey else asrApiKey,
            settings.asrModelName,
            settings.asrProvider
        ).transcribe(AsrRequest(audioController.readPcmFromWav(recorded.path))).text.takeIf(String::isNotBlank)?.let { text ->
            viewModel.updateInputText(text)
        } ?: Toast.makeText(context, "没有识别到文字", Toast.LENGTH_SHORT).show()
    } catch (error: CancellationException) {
        // Leaving the screen is not a failure: no toast, and the caller is cancelled too.
        throw error
    } catch (error: Exception) {
        // The error message is cut to 40 characters to fit a short toast, and the fallback text is
        // used when the message is null.
        Toast.makeText(context, "语音识别失败：${error.message?.take(40) ?: "未知错误"}", Toast.LENGTH_SHORT).show()
    } finally {
        // Because this is in finally, the file is removed even when the coroutine is cancelled or
        // transcription throws.
        audioController.deleteAudio(recorded.path)
    }
}
