/*
 * Runs a turn-based voice call with one operator as a small state machine kept in Compose state.
 * `state` picks the status text and what the green button does, and `line` shows the latest
 * transcript, reply or error. The call starts in Calling, and a one-time check of the chat
 * configuration moves it to Connected or Failed. Each turn runs startSpeaking, which records
 * through LocalAudioController, then finishSpeaking, which transcribes the recording, gets a reply
 * from voiceCallReply and plays it through ChatTtsPlayer; the turn ends in Listening or Failed.
 * The recorder and player are remembered once for the screen and released together when it leaves.
 */
package com.obbevia.privatechat.ui.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.obbevia.privatechat.audio.ChatSpeech
import com.obbevia.privatechat.audio.ChatTtsPlayer
import com.obbevia.privatechat.audio.LocalAudioController
import com.obbevia.privatechat.shared.call.CallState
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.voice.AsrRequest
import com.obbevia.privatechat.shared.voice.createAsrGateway
import com.obbevia.privatechat.ui.chat.ReleaseAudioOnDispose
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.AccentGreen
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.NavBarBg
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.voiceCallReply
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 与干员的语音通话。每一轮：用户点「说话」录音，点「说完了」后经语音识别转成文字，按私聊上下文请模型回复，
 * 这一问一答存进会话，回复经语音合成念出来，念完（或被打断）再听下一句。出错时停在 Failed，可以再说一次。
 */
@Composable
fun VoiceCallScreen(viewModel: MainViewModel, operator: Operator, sessionId: String, onHangUp: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one recorder and one player serve every turn of the call, and
    // the disposable effect below releases exactly these instances.
    val audioController = remember { LocalAudioController(context) }
    val ttsPlayer = remember { ChatTtsPlayer(context, viewModel.settings) }
    // Keyed on Unit, so this runs once per entry, and ReleaseAudioOnDispose supplies the disposal
    // that runs when the screen leaves composition.
    DisposableEffect(Unit) { ReleaseAudioOnDispose(audioController, ttsPlayer) }
    var state by remember { mutableStateOf(CallState.Calling) }
    var line by remember { mutableStateOf("") }

    // This runs once per entry. A non-null error both shows its text and parks the call in Failed,
    // where the talk button stays enabled.
    LaunchedEffect(Unit) {
        val error = viewModel.sharedUtils.chatConfigurationError()
        if (error != null) line = "对话模型不可用：$error"
        state = if (error != null) CallState.Failed else CallState.Connected
    }

    fun startSpeaking() {
        // startRecording reports success as a Boolean. On false only the message changes, so the
        // state, and with it the button's label and action, stay as they were.
        if (audioController.startRecording()) {
            line = ""
            state = CallState.UserSpeaking
        } else {
            line = "无法使用麦克风"
        }
    }

    // The launcher has to be registered during composition. Its callback runs only after the
    // system permission prompt, and a denial leaves the state untouched.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startSpeaking() else line = "需要麦克风权限才能通话"
    }

    fun finishSpeaking() {
        // When stopRecording yields null the function returns with the state still UserSpeaking,
        // so the button keeps offering to finish speaking.
        val recorded = audioController.stopRecording() ?: return
        state = CallState.Thinking
        // The coroutine belongs to the composition's scope, so leaving the screen cancels a turn
        // mid-way; the CancellationException branch below lets that cancellation through.
        scope.launch {
            try {
                val settings = viewModel.settings
                val heard = try {
                    withContext(Dispatchers.IO) {
                        // A gateway is built for every turn from the current settings. A blank
                        // asrApiKey falls back to the main apiKey, and the WAV file is read as PCM
                        // inside the IO block.
                        createAsrGateway(
                            settings.asrBaseUrl, settings.asrApiKey.ifBlank { settings.apiKey }, settings.asrModelName, settings.asrProvider
                        ).transcribe(AsrRequest(audioController.readPcmFromWav(recorded.path))).text
                    }
                } finally {
                    // The finally block deletes the temporary recording whether transcription
                    // returns or throws. It runs before the outer catch turns any error into
                    // Failed.
                    audioController.deleteAudio(recorded.path)
                }
                // A blank transcript never reaches the model. The turn goes straight back to
                // Listening so the user can speak again.
                if (heard.isBlank()) {
                    line = "没有听清，请再说一次"
                    state = CallState.Listening
                    return@launch
                }
                line = "我：$heard"
                // Any exception thrown while getting the reply lands in the generic catch below,
                // which shows it in `line` and moves the call to Failed.
                val reply = viewModel.chatViewModel.voiceCallReply(sessionId, heard)
                line = reply
                state = CallState.AiSpeaking
                var failure: Exception? = null
                // A non-numeric voiceSpeed falls back to 1.0, so "1.2" plays at 1.2 and "fast"
                // plays at 1.0. join() suspends until playback ends or the interrupt button stops
                // it. The error callback only records the failure, so it can be rethrown
                // afterwards inside this coroutine.
                ttsPlayer.play(ChatSpeech(reply, operator.voiceName, operator.voiceSpeed.toDoubleOrNull() ?: 1.0, settings.getOperatorVoiceVolume(operator.id))) { failure = it }.join()
                failure?.let { throw it }
                state = CallState.Listening
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The message is cut to its first 60 characters, and an exception with a null
                // message shows the fallback text instead.
                line = "通话出错：${e.message?.take(60) ?: "未知错误"}"
                state = CallState.Failed
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(NavBarBg).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        OperatorAvatarImage(operator.avatarUri, operator.name, Modifier.size(96.dp))
        Spacer(Modifier.height(16.dp))
        Text(operator.name, color = Color.White, fontSize = 22.sp)
        Text(
            when (state) {
                CallState.Calling -> "正在呼叫…"
                CallState.Connected -> "已接通"
                CallState.Listening -> "请说话"
                CallState.UserSpeaking -> "正在听…"
                CallState.Thinking -> "思考中…"
                CallState.AiSpeaking -> "正在说话…"
                CallState.Ended -> "通话已结束"
                CallState.Failed -> "通话出错"
            },
            color = Color.White.copy(alpha = 0.7f)
        )
        Spacer(Modifier.height(24.dp))
        Text(line, color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.weight(1f, fill = false))
        Spacer(Modifier.height(48.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Each state maps to a label and an optional action. A null action disables the
            // button, which happens in Calling, Thinking and Ended.
            val (label, action) = when (state) {
                CallState.Connected, CallState.Listening, CallState.Failed -> "说话" to {
                    // Permission is checked at click time. The system prompt appears only when
                    // permission is missing, and recording then starts from the launcher callback.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        startSpeaking()
                    } else {
                        permission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
                CallState.UserSpeaking -> "说完了" to { finishSpeaking() }
                // Stopping the player ends the join() in finishSpeaking, after which the turn
                // continues to Listening or to the failure check.
                CallState.AiSpeaking -> "打断" to { ttsPlayer.stop() }
                else -> "请稍候" to null
            }
            Button(
                onClick = { action?.invoke() },
                enabled = action != null,
                colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
            ) { Text(label) }
            // Ended is set before onHangUp runs. The audio is released by the disposable effect
            // once navigation removes this screen.
            Button(
                onClick = {
                    state = CallState.Ended
                    onHangUp()
                },
                colors = ButtonDefaults.buttonColors(containerColor = ErrorRed)
            ) { Text("挂断") }
        }
    }
}
