/*
 * Hosts one group's chat on top of the group view model. Entering selects the group, flows of
 * messages and of loading and paging flags are collected, and a keyed effect rebuilds the UI
 * message list whenever messages, the restart marker or the operator list change. Reply segments
 * are shown progressively; each reveal is written to the repository, and display events are
 * re-read when a reply round starts or ends. Audio players, the background picker and cropper, and
 * the gift dialog all hang off remembered state here, with the audio handed to a disposer keyed on
 * the group.
 */
package com.obbevia.privatechat.ui.group

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obbevia.privatechat.audio.ChatSpeech
import com.obbevia.privatechat.audio.ChatTtsPlayer
import com.obbevia.privatechat.audio.LocalAudioController
import com.obbevia.privatechat.shared.data.ChatDisplayEvent
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.chat.GiftDialog
import com.obbevia.privatechat.ui.chat.rememberVoiceInputToggle
import com.obbevia.privatechat.ui.chat.component.ChatInputBar
import com.obbevia.privatechat.ui.chat.component.MenuChip
import com.obbevia.privatechat.ui.chat.component.MessageList
import com.obbevia.privatechat.ui.chat.component.eventKey
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.ui.common.ImageCropper
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.HeaderEnd
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.util.ChatTrace
import com.obbevia.privatechat.util.preserveEditedDraft
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.loadOlderGroupMessages
import com.obbevia.privatechat.viewmodel.recallGroupMessage
import com.obbevia.privatechat.viewmodel.retryGroupReply
import com.obbevia.privatechat.viewmodel.selectGroup
import com.obbevia.privatechat.viewmodel.sendGroupGift
import com.obbevia.privatechat.viewmodel.sendGroupMessage
import kotlinx.coroutines.launch

/** 群聊发言者 [sender]（名字）的头像：干员用其头像，其他发言者为空（显示名字首字）。 */
internal fun senderAvatar(allOperators: State<List<Operator>>, sender: String): String =
    allOperators.value.find { it.name == sender }?.avatarUri.orEmpty()

/**
 * 群聊页：顶栏（聊天记录、群设置），消息列表（成员发言带各自的头像与颜色，点发言者进私聊，长按撤回、朗读，未送达的消息与回应失败的礼物点击重试），
 * 输入栏（语音输入）和它的菜单（聊天记录、群设置、礼物、群聊背景）。发送后群成员的回复轮次随即生成。
 */
@Composable
fun GroupDetailScreen(
    viewModel: MainViewModel,
    name: String,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    groupId: String,
    onOperatorClick: (String) -> Unit,
    onHistoryClick: (String) -> Unit,
) {
    val group = viewModel.groupChatViewModel
    val settings = viewModel.settings
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as State objects rather than unwrapped values, because buildGroupChatMessages takes the
    // State holders.
    val groupMessages = group.groupMessages.collectAsState()
    val groupRestartAt = group.groupRestartAt.collectAsState()
    val hasMore by group.hasMoreGroupMessages.collectAsState()
    val isLoadingOlder by group.isLoadingOlderGroupMessages.collectAsState()
    val allOperators = viewModel.operators.collectAsState()
    val sessions by viewModel.appState.allSessions.collectAsState()
    // Null until the group appears in allSessions. Until then the title falls back to name and the
    // gift dialog has no members.
    val groupSession = sessions.find { it.id == groupId }
    val groupName = groupSession?.operatorName ?: name
    // Remembered without a key and passed as State, so the builder reads the profile when it runs.
    val profile = remember { derivedStateOf { viewModel.userProfile } }
    val loadingGroups by group.loadingGroups.collectAsState()
    // True while a reply round for this group is running. It drives the typing hint, the input bar
    // and the display-event reload.
    val isLoading = groupId in loadingGroups
    // A MutableState rather than a delegated var, so transcribeRecording can write the transcript
    // straight into the input.
    val inputText = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    var uiMessages by remember { mutableStateOf(emptyList<ChatUiMessage>()) }
    var displayEvents by remember { mutableStateOf(emptyList<ChatDisplayEvent>()) }
    // Tells the first load of display events apart from later reloads, and is also passed to
    // MessageList.
    var displayEventsLoaded by remember { mutableStateOf(false) }
    var showGift by remember { mutableStateOf(false) }
    // 打开后到的回复逐段显示，显示顺序记在库里；之前的回复直接显示。
    val openedAt = remember(groupId) { System.currentTimeMillis() }

    // Runs on entry and whenever groupId changes.
    LaunchedEffect(groupId) { group.selectGroup(groupId, name) }
    // Profile or settings changes alone do not rebuild the list; only these three keys do.
    LaunchedEffect(groupMessages.value, groupRestartAt.value, allOperators.value) {
        uiMessages = buildGroupChatMessages(groupId, groupMessages, groupRestartAt, profile, settings, allOperators) { GroupSenderColor(it) }
    }
    // 进入时读一次显示顺序，每轮回复结束后重读。
    LaunchedEffect(groupId, isLoading) {
        // Because isLoading is a key, this runs on entry and again both when a round starts and
        // when it ends.
        displayEvents = if (displayEventsLoaded) reloadDisplayEvents(viewModel, groupId) else loadDisplayEvents(viewModel, groupId)
        displayEventsLoaded = true
    }

    // 朗读与语音输入；离开时释放，并清掉当前群。
    val audioController = remember { LocalAudioController(context) }
    // Both players are remembered without a key, so switching groupId keeps the same instances.
    val ttsPlayer = remember { ChatTtsPlayer(context, settings) }
    // Keyed on groupId, so a group change disposes the old effect before the new one starts.
    DisposableEffect(groupId) { GroupDetailDisposer(audioController, ttsPlayer, viewModel) }
    // Matched against each message's key below to mark the one being read aloud.
    val speakingKey by ttsPlayer.speakingKey.collectAsState()
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    // The toggle hands over the recording result; transcription runs in the screen scope and fills
    // inputText.
    val (recording, onVoice) = rememberVoiceInputToggle(audioController) {
        scope.launch { transcribeRecording(settings, audioController, it, context, inputText) }
    }

    // 群聊背景：选图、裁剪后按群存下。
    val bgUri = remember(groupId) { mutableStateOf(settings.getString("gbg_$groupId", "")) }
    val cropTarget = remember { mutableStateOf<Uri?>(null) }
    // A picked image goes to cropTarget, which opens the cropper. Cancelling the picker yields
    // null, and nothing opens.
    val pickBackground = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> cropTarget.value = uri }

    // The custom background sits under the column; with a blank uri only BG shows.
    Box(Modifier.fillMaxSize().background(BG)) {
        if (bgUri.value.isNotBlank()) {
            AsyncImage(model = bgUri.value, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // imePadding keeps the input bar above the keyboard.
        Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().background(HeaderEnd).heightIn(min = 56.dp).padding(end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TextPrimary)
                }
                Column(Modifier.weight(1f)) {
                    Text(groupName, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (isLoading) Text("成员正在输入...", color = TextTertiary, fontSize = 11.sp)
                }
                IconButton(onClick = { onHistoryClick(groupId) }) {
                    Icon(Icons.Default.History, contentDescription = "聊天记录", tint = TextPrimary)
                }
                IconButton(onClick = { onEdit(groupId) }) {
                    Icon(Icons.Default.Settings, contentDescription = "群设置", tint = TextPrimary)
                }
            }

            // openedAt is passed as legacyMessageCutoff. onReveal stores each revealed segment by
            // originalMessageId, segmentIndex and group, with its time. onPlay looks the speaker
            // up by name; with no match, or an unparseable voiceSpeed, it reads with an empty
            // voice name, speed 1.0 and volume 1. Its message key joins originalMessageId,
            // segmentIndex and id, the same form compared with speakingKey. A failure toasts at
            // most 40 characters of the error.
            MessageList(
                displaySessionKey = groupId,
                messages = uiMessages,
                listState = listState,
                onRecall = { id, _ -> group.recallGroupMessage(groupId, id) },
                onRetry = { group.retryGroupReply(groupId, it) },
                onSenderClick = onOperatorClick,
                displayEvents = displayEvents,
                displayEventsLoaded = displayEventsLoaded,
                progressiveDisplay = true,
                legacyMessageCutoff = openedAt,
                onReveal = { message, at -> viewModel.repository.recordDisplayEvent(message.originalMessageId, message.segmentIndex, groupId, at) },
                onSegmentRevealed = { ChatTrace.d("GroupScreen", "revealed ${eventKey(it)}") },
                onLoadOlder = { group.loadOlderGroupMessages() },
                isLoadingOlder = isLoadingOlder,
                hasMore = hasMore,
                onPlay = { message ->
                    val speaker = viewModel.findOperatorByName(message.senderName)
                    ttsPlayer.play(
                        ChatSpeech(message.content, speaker?.voiceName.orEmpty(), speaker?.voiceSpeed?.toDoubleOrNull() ?: 1.0, speaker?.let { viewModel.settings.getOperatorVoiceVolume(it.id) } ?: 1f, messageKey = "${message.originalMessageId}:${message.segmentIndex}:${message.id}")
                    ) { toast("朗读失败：${it.message?.take(40) ?: "未知错误"}") }
                },
                speakingMessageKey = speakingKey.orEmpty(),
                modifier = Modifier.weight(1f)
            )

            // After sending, the field is set to what preserveEditedDraft returns from the trimmed
            // current text and the submitted text, rather than simply cleared.
            ChatInputBar(
                text = inputText.value,
                onTextChange = { inputText.value = it },
                onSend = { submitted ->
                    group.sendGroupMessage(groupId, submitted)
                    inputText.value = preserveEditedDraft(inputText.value.trim(), submitted)
                },
                isLoading = isLoading,
                placeholder = "在${groupName}里说点什么...",
                menuItems = {
                    MenuChip("聊天记录", Primary) { onHistoryClick(groupId) }
                    MenuChip("群设置", Primary) { onEdit(groupId) }
                    MenuChip("礼物", Primary) { showGift = true }
                    MenuChip("群聊背景", Primary) { pickBackground.launch("image/*") }
                },
                isRecording = recording,
                onVoice = onVoice
            )
        }

        // The cropper overlays everything while cropTarget is set. Saving receives bgUri and
        // cropTarget so it can update both, and cancel just clears the target.
        cropTarget.value?.let { target ->
            ImageCropper(
                imageUri = target,
                onCropped = { scope.launch { saveCroppedBackground(context, it, settings, groupId, bgUri, cropTarget) } },
                onCancel = { cropTarget.value = null }
            )
        }

        if (showGift) {
            // Member ids come from the session's comma list, trimmed; with no session the list is
            // empty.
            val memberIds = groupSession?.members?.split(',')?.map { it.trim() }.orEmpty()
            // Only operators whose id is a member are offered as recipients.
            GiftDialog(allOperators.value.filter { it.id in memberIds }, onDismiss = { showGift = false }) { giftName, imageUri, recipients ->
                showGift = false
                // showGift is cleared first, then the gift goes to the chosen recipients.
                group.sendGroupGift(groupId, recipients, giftName, imageUri)
            }
        }
    }
}
