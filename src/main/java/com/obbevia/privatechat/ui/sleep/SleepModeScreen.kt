/*
 * Runs a bedtime conversation with one operator. Typed or recognised lines go to the chat view
 * model's sleepLine, and each reply is saved, added to a transcript and read aloud. An optional
 * alarm makes her speak wake-up lines later. The screen's state lives in remembered values inside
 * SleepModeScreen and is shared by the local functions: say launches the request and on success
 * calls speak, speak plays the reply and may call listen in hands-free mode, and finishListening
 * transcribes a recording and passes the text to say. WheelPicker, buildNextAlarmMillis and
 * formatAlarmSummary help choose and describe the alarm time.
 */
package com.obbevia.privatechat.ui.sleep

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.obbevia.privatechat.audio.ChatSpeech
import com.obbevia.privatechat.audio.ChatTtsPlayer
import com.obbevia.privatechat.audio.LocalAudioController
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.voice.AsrRequest
import com.obbevia.privatechat.shared.voice.createAsrGateway
import com.obbevia.privatechat.ui.chat.ReleaseAudioOnDispose
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.saveVoiceExchange
import com.obbevia.privatechat.viewmodel.sleepLine
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This fixed dark palette is used on this screen in place of the app theme colours.
 */
private val Night = Color(0xFF10141F)
private val NightCard = Color(0xFF1B2233)
private val Moon = Color(0xFFB9C8F0)

/**
 * 陪睡：睡前和 [operator] 说话（她的回复存进 [sessionId] 会话），入睡后屏幕变暗，闹钟到点时由她叫醒。
 * 闹钟时刻保存在设置里，但只在本次陪睡页面开着时生效。
 */
@Composable
fun SleepModeScreen(viewModel: MainViewModel, operator: Operator, sessionId: String, onDismiss: () -> Unit) {
    val settings = viewModel.settings
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Manual waits for the user. Auto (hands-free) listens again after each spoken reply. Sleeping
    // turns the background black and replaces all input rows with a single button.
    val inputMode = remember { mutableStateOf(SleepInputMode.Manual) }
    // visual only drives the status text under the avatar, and Talking disables the send and talk
    // buttons.
    val visual = remember { mutableStateOf(SleepVisualState.Idle) }
    val wakeTextMode = remember { mutableStateOf(WakeTextMode.Ai) }
    // 本次陪睡里说过的话：true 为博士。
    val lines = remember { mutableStateListOf<Pair<Boolean, String>>() }
    val input = remember { mutableStateOf("") }
    // The alarm hour and minute start from settings, with defaults 7 and 0. This screen never
    // writes them itself, but the alarm dialog receives settings together with both holders.
    val alarmHour = remember { mutableStateOf(settings.getInt("sleep_alarm_hour", 7)) }
    val alarmMinute = remember { mutableStateOf(settings.getInt("sleep_alarm_minute", 0)) }
    // Null means no alarm is armed. Setting a value starts the wake-up effect below, and clearing
    // it cancels that effect, because the effect is keyed on this value.
    val alarmTargetAt = remember { mutableStateOf<Long?>(null) }
    val showAlarmDialog = remember { mutableStateOf(false) }
    // Counts wake-up rounds. This screen only increments it, and the alarm dialog also receives
    // it.
    val wakeAttempt = remember { mutableStateOf(0) }
    val recording = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Jumps to the newest line whenever the line count changes.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) listState.scrollToItem(lines.lastIndex) }
    // The audio controller and TTS player are created once for the screen. The effect keyed on
    // Unit passes both to ReleaseAudioOnDispose, whose result serves as the dispose handler when
    // the screen leaves composition.
    val audioController = remember { LocalAudioController(context) }
    val ttsPlayer = remember { ChatTtsPlayer(context, settings) }
    DisposableEffect(Unit) { ReleaseAudioOnDispose(audioController, ttsPlayer) }

    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    fun listen() {
        // The permission is checked again before each start. recording takes whatever
        // startRecording returns, so a failed start leaves the talk button in its idle state.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            toast("需要麦克风权限才能语音对话")
        } else {
            recording.value = audioController.startRecording()
        }
    }

    // 她的话经语音合成念出来；免提时念完接着听博士说。
    suspend fun speak(text: String) {
        // Her line is added before playback, so the transcript shows it while it is being read.
        lines += false to text
        visual.value = SleepVisualState.Talking
        // voiceSpeed is stored as text, and a value that does not parse plays at 1.0. A synthesis
        // failure only shows a toast. join waits until playback ends, so the steps after it run
        // once she has finished.
        ttsPlayer.play(ChatSpeech(text, operator.voiceName, operator.voiceSpeed.toDoubleOrNull() ?: 1.0, settings.getOperatorVoiceVolume(operator.id))) {
            toast("语音合成失败：${it.message}")
        }.join()
        visual.value = SleepVisualState.Idle
        // The alarm loop switches to Manual before it speaks, so wake-up lines never reopen the
        // microphone.
        if (inputMode.value == SleepInputMode.Auto) listen()
    }

    // Sends one of the Doctor's lines. source is saved with the exchange, and the call sites here
    // pass "text" or "voice".
    fun say(text: String, source: String) {
        lines += true to text
        visual.value = SleepVisualState.Talking
        // 被叫醒后开口说话，这次闹钟就算完成了。
        if (wakeAttempt.value > 0) alarmTargetAt.value = null
        // The request runs in the screen's coroutine scope, so leaving the screen cancels it.
        scope.launch {
            runCatching { viewModel.chatViewModel.sleepLine(sessionId, text) }
                .onSuccess { reply ->
                    viewModel.chatViewModel.saveVoiceExchange(sessionId, text, source, reply)
                    speak(reply)
                }
                .onFailure {
                    toast("${operator.name}没能回应：${it.message}")
                    // Hands-free listening does not resume after a failure, because only speak
                    // calls listen.
                    visual.value = SleepVisualState.Idle
                }
        }
    }

    // If the user grants the permission from the system prompt, recording starts at once. A
    // refusal does nothing.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) listen() }

    fun finishListening() {
        // If stopRecording returns no recording, nothing else happens.
        val recorded = audioController.stopRecording() ?: return
        recording.value = false
        scope.launch {
            runCatching {
                // Reading the WAV and calling the recognition gateway both run on the IO
                // dispatcher. A blank ASR key falls back to the main API key.
                withContext(Dispatchers.IO) {
                    createAsrGateway(settings.asrBaseUrl, settings.asrApiKey.ifBlank { settings.apiKey }, settings.asrModelName, settings.asrProvider)
                        .transcribe(AsrRequest(audioController.readPcmFromWav(recorded.path))).text
                }
            }.onSuccess { heard -> if (heard.isBlank()) toast("没有听清，请再说一次") else say(heard, "voice") }
                .onFailure { if (it !is CancellationException) toast("语音识别失败：${it.message}") }
            // The recording file is deleted once transcription has finished, whether it succeeded
            // or not.
            audioController.deleteAudio(recorded.path)
        }
    }

    // 闹钟到点后叫醒博士；没有回应时每 5 分钟再叫一次，共 3 次。
    LaunchedEffect(alarmTargetAt.value) {
        // With no target there is nothing to wait for, and the effect stays idle until the key
        // changes.
        val target = alarmTargetAt.value ?: return@LaunchedEffect
        // A target already in the past gives a negative wait, which is clamped to zero, so the
        // wake-up starts at once.
        delay((target - System.currentTimeMillis()).coerceAtLeast(0))
        // Each round marks an attempt, drops hands-free, speaks, then waits five minutes, until
        // three rounds have been made. For example, an alarm at 07:00 gives wake-ups near 07:00,
        // 07:05 and 07:10, plus speaking time. If the Doctor answers through say, the target is
        // cleared and this loop is cancelled.
        while (wakeAttempt.value < 3) {
            wakeAttempt.value += 1
            inputMode.value = SleepInputMode.Manual
            visual.value = SleepVisualState.WakingUp
            // For example, hour 7 and minute 5 give 07:05.
            val time = "%02d:%02d".format(alarmHour.value, alarmMinute.value)
            val fixed = "博士，$time 了，该起来了。"
            speak(
                when (wakeTextMode.value) {
                    // Any failure of the generated line falls back to the fixed sentence, so a
                    // round always speaks.
                    WakeTextMode.Ai -> runCatching { viewModel.chatViewModel.sleepLine(sessionId, "（闹钟响了，现在是 $time，请轻声叫醒博士）") }.getOrDefault(fixed)
                    WakeTextMode.Fixed -> fixed
                }
            )
            // This is set again because speak leaves the state at Idle, so the wake-up text stays
            // on screen during the five-minute wait.
            visual.value = SleepVisualState.WakingUp
            delay(5 * 60_000L)
        }
        // After the last round the alarm is disarmed.
        alarmTargetAt.value = null
    }

    Column(
        Modifier.fillMaxSize().background(if (inputMode.value == SleepInputMode.Sleeping) Color.Black else Night).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDismiss) { Text("退出陪睡", color = Moon) }
            // Shows the armed alarm's summary, or 未设闹钟 when none is armed.
            Text(
                alarmTargetAt.value?.let(::formatAlarmSummary) ?: "未设闹钟",
                color = Color.Gray,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End
            )
            TextButton(onClick = { showAlarmDialog.value = true }) { Text("闹钟", color = Moon) }
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            OperatorAvatarImage(operator.avatarUri, operator.name, Modifier.size(96.dp))
            Text(
                when (visual.value) {
                    SleepVisualState.Idle -> "${operator.name}在你身边"
                    SleepVisualState.Talking -> "${operator.name}正在说话…"
                    SleepVisualState.FallingAsleep -> "灯光渐暗……"
                    SleepVisualState.Sleeping -> "晚安，博士"
                    SleepVisualState.WakingUp -> "该起床了"
                },
                color = Moon,
                fontSize = 16.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        // The Doctor's lines appear right-aligned in grey. Hers appear left-aligned in white, with
        // her name in front.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(lines) { _, (mine, text) ->
                Text(
                    if (mine) text else "${operator.name}：$text",
                    color = if (mine) Color.Gray else Color.White,
                    fontSize = 15.sp,
                    textAlign = if (mine) TextAlign.End else TextAlign.Start,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // While Sleeping only this button is shown. It returns the screen to Manual and Idle.
        if (inputMode.value == SleepInputMode.Sleeping) {
            TextButton(
                onClick = {
                    inputMode.value = SleepInputMode.Manual
                    visual.value = SleepVisualState.Idle
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("我还没睡着", color = Color.Gray) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    input.value,
                    { input.value = it },
                    Modifier.weight(1f),
                    placeholder = { Text("想和${operator.name}说什么") },
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
                    maxLines = 3
                )
                // The trimmed text is sent and the field is cleared at once. say sets Talking
                // right away, which disables this button until the reply has been spoken or has
                // failed.
                Button(
                    onClick = {
                        say(input.value.trim(), "text")
                        input.value = ""
                    },
                    enabled = input.value.isNotBlank() && visual.value != SleepVisualState.Talking,
                    colors = ButtonDefaults.buttonColors(containerColor = NightCard, contentColor = Moon)
                ) { Text("说") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // One button both starts and ends recording. While recording, it stops and
                // transcribes. Otherwise it starts when permission is granted, or asks for
                // permission. During Talking it stays enabled only while a recording runs, so a
                // started recording can always be finished.
                Button(
                    onClick = {
                        when {
                            recording.value -> finishListening()
                            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> listen()
                            else -> permission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    enabled = recording.value || visual.value != SleepVisualState.Talking,
                    colors = ButtonDefaults.buttonColors(containerColor = NightCard, contentColor = Moon)
                ) { Text(if (recording.value) "说完了" else "说话") }
                // Turning hands-free on starts listening at once, but only when nothing is
                // recording or playing. Turning it off does not stop a running recording.
                TextButton(onClick = {
                    inputMode.value = if (inputMode.value == SleepInputMode.Auto) SleepInputMode.Manual else SleepInputMode.Auto
                    if (inputMode.value == SleepInputMode.Auto && !recording.value && visual.value != SleepVisualState.Talking) listen()
                }) { Text(if (inputMode.value == SleepInputMode.Auto) "免提：开" else "免提：关", color = Color.Gray) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = {
                    wakeTextMode.value = if (wakeTextMode.value == WakeTextMode.Ai) WakeTextMode.Fixed else WakeTextMode.Ai
                }) { Text(if (wakeTextMode.value == WakeTextMode.Ai) "叫醒：${operator.name}自己说" else "叫醒：固定台词", color = Color.Gray) }
                // Stops playback and enters Sleeping. After three seconds, the status moves from
                // 灯光渐暗 to 晚安, unless the user has left Sleeping in the meantime.
                TextButton(onClick = {
                    ttsPlayer.stop()
                    inputMode.value = SleepInputMode.Sleeping
                    visual.value = SleepVisualState.FallingAsleep
                    scope.launch {
                        delay(3_000)
                        if (inputMode.value == SleepInputMode.Sleeping) visual.value = SleepVisualState.Sleeping
                    }
                }) { Text("我睡了", color = Moon) }
            }
        }
    }

    // The dialog gets the next time the current hour and minute come round, plus the state holders
    // it may change.
    if (showAlarmDialog.value) {
        Dialog(onDismissRequest = { showAlarmDialog.value = false }) {
            Column(Modifier.background(NightCard, RoundedCornerShape(16.dp))) {
                SleepModeAlarmContent(
                    buildNextAlarmMillis(alarmHour.value, alarmMinute.value),
                    alarmHour, alarmMinute, alarmTargetAt, showAlarmDialog, settings, wakeAttempt
                )
            }
        }
    }
}

/** 上下滚动选值的转轮；停下时取最靠近中间的一项，点一项也会选中它。 */
@Composable
internal fun WheelPicker(
    label: String,
    items: List<Int>,
    selected: Int,
    format: (Int) -> String,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list starts scrolled so the selected value is the first visible item. A value missing
    // from items falls back to index 0. With 40 dp of padding above and below in a 120 dp
    // viewport, that first item sits in the middle 40 dp slot.
    val state = rememberLazyListState(items.indexOf(selected).coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    LaunchedEffect(state) {
        // Each time scrolling stops, this picks the visible item whose middle is closest to the
        // viewport centre and reports it if it differs from the selection.
        snapshotFlow { state.isScrollInProgress }.collect { scrolling ->
            if (scrolling) return@collect
            val info = state.layoutInfo
            // For example, a viewport from 0 to 300 px has its centre at 150. An item at offset
            // 100 with size 100 has its middle at 150, a distance of 0.
            val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
            info.visibleItemsInfo.minByOrNull { kotlin.math.abs(it.offset + it.size / 2 - center) }
                ?.let { if (items[it.index] != selected) onSelect(items[it.index]) }
        }
    }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Color.Gray, fontSize = 12.sp)
        LazyColumn(
            Modifier.height(120.dp).fillMaxWidth(),
            state,
            contentPadding = PaddingValues(vertical = 40.dp),
            flingBehavior = rememberSnapFlingBehavior(state)
        ) {
            itemsIndexed(items) { index, item ->
                Text(
                    format(item),
                    color = if (item == selected) Color.White else Color.Gray,
                    fontSize = if (item == selected) 22.sp else 16.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp)
                        .clickable {
                            // A tap selects the item at once, then scrolls it to the first index
                            // position, which the padding places in the centre.
                            onSelect(item)
                            scope.launch { state.animateScrollToItem(index) }
                        }
                        .wrapContentHeight()
                )
            }
        }
    }
}

/** 下一次到 [hour]:[minute] 的时刻（本机时区）；今天这一刻已过则是明天。 */
internal fun buildNextAlarmMillis(hour: Int, minute: Int, now: Long = System.currentTimeMillis()): Long {
    // Builds today's date at hour:minute in the system zone, and moves one day later if that
    // instant is not after now. For example, with the alarm at 07:00: at 23:30 it gives 07:00 the
    // next day, and at 06:00 it gives 07:00 today. At exactly 07:00 it gives tomorrow, because the
    // comparison is strictly greater.
    val zone = ZoneId.systemDefault()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().atTime(hour, minute).atZone(zone)
    return (if (today.toInstant().toEpochMilli() > now) today else today.plusDays(1)).toInstant().toEpochMilli()
}

/** 例如“明天 07:00 叫醒你（约 8 小时 5 分钟后）”。 */
internal fun formatAlarmSummary(targetAt: Long, now: Long = System.currentTimeMillis()): String {
    // The day is 今天 when the target falls on the current local date, and 明天 otherwise. Minutes are
    // rounded down to whole minutes and never go below zero. For example, 485 minutes before 07:00
    // tomorrow gives 明天 07:00 叫醒你（约 8 小时 5 分钟后）.
    val zone = ZoneId.systemDefault()
    val target = Instant.ofEpochMilli(targetAt).atZone(zone)
    val day = if (target.toLocalDate() == Instant.ofEpochMilli(now).atZone(zone).toLocalDate()) "今天" else "明天"
    val minutes = ((targetAt - now) / 60_000).coerceAtLeast(0)
    return "$day %02d:%02d 叫醒你（约 ${minutes / 60} 小时 ${minutes % 60} 分钟后）".format(target.hour, target.minute)
}
