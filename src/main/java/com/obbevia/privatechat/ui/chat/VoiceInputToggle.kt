package com.obbevia.privatechat.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.obbevia.privatechat.audio.LocalAudioController
import com.obbevia.privatechat.audio.RecordedAudio

/**
 * 私聊与群聊的语音输入键：返回是否正在录音与按键的动作。录音中再按一下停止并把录音交给 [onRecorded]；
 * 没有麦克风权限时先申请，拿到后开始录音。
 */
@Composable
internal fun rememberVoiceInputToggle(audioController: LocalAudioController, onRecorded: (RecordedAudio) -> Unit): Pair<Boolean, () -> Unit> {
    val context = LocalContext.current
    var recording by remember { mutableStateOf(false) }
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    fun startRecording() {
        recording = audioController.startRecording()
        if (!recording) toast("无法使用麦克风")
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast("需要麦克风权限才能语音输入")
    }
    return recording to {
        if (recording) {
            recording = false
            audioController.stopRecording()?.let(onRecorded)
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
