/*
 * Builds the private chat page on top of chatViewModel flows. Raw messages pass through an
 * incremental cache into UI messages, and the loading, paging and history flags drive MessageList.
 * The input bar sends through sendMessage and then rewrites the draft. Side features hang off
 * local state: an inner-thoughts dialog that is paid for up front and filled by InnerThoughtsJob,
 * operator-card import and export through document launchers, and the gift, chat export and
 * restart dialogs. Display events loaded per session let MessageList reveal new replies segment by
 * segment and record each reveal. One audio controller and one TTS player serve both read-aloud
 * and voice input and are released together on dispose.
 */
package com.obbevia.privatechat.ui.chat

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbevia.privatechat.audio.ChatSpeech
import com.obbevia.privatechat.audio.ChatTtsPlayer
import com.obbevia.privatechat.audio.LocalAudioController
import com.obbevia.privatechat.data.backup.OperatorPackage
import com.obbevia.privatechat.shared.data.ChatDisplayEvent
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.ui.chat.component.ChatInputBar
import com.obbevia.privatechat.ui.chat.component.ChatStatusDetails
import com.obbevia.privatechat.ui.chat.component.MenuChip
import com.obbevia.privatechat.ui.chat.component.MessageList
import com.obbevia.privatechat.ui.chat.component.eventKey
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage
import com.obbevia.privatechat.ui.common.OperatorAvatarImage
import com.obbevia.privatechat.ui.theme.AccentOrange
import com.obbevia.privatechat.ui.theme.BG
import com.obbevia.privatechat.ui.theme.ErrorRed
import com.obbevia.privatechat.ui.theme.HeaderEnd
import com.obbevia.privatechat.ui.theme.Primary
import com.obbevia.privatechat.ui.theme.TextPrimary
import com.obbevia.privatechat.ui.theme.TextSecondary
import com.obbevia.privatechat.ui.theme.TextTertiary
import com.obbevia.privatechat.util.ChatTrace
import com.obbevia.privatechat.util.IncrementalMessageCache
import com.obbevia.privatechat.util.preserveEditedDraft
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.consumeScrollTarget
import com.obbevia.privatechat.viewmodel.continueReply
import com.obbevia.privatechat.viewmodel.inputText
import com.obbevia.privatechat.viewmodel.isLoadingFor
import com.obbevia.privatechat.viewmodel.loadOlderMessages
import com.obbevia.privatechat.viewmodel.recallMessage
import com.obbevia.privatechat.viewmodel.refreshAllOperatorStatusOnChat
import com.obbevia.privatechat.viewmodel.regenerate
import com.obbevia.privatechat.viewmodel.restartSession
import com.obbevia.privatechat.viewmodel.retryReply
import com.obbevia.privatechat.viewmodel.sendGift
import com.obbevia.privatechat.viewmodel.returnToLatest
import com.obbevia.privatechat.viewmodel.sendMessage
import com.obbevia.privatechat.viewmodel.unhideChatSession
import com.obbevia.privatechat.viewmodel.updateInputText
import kotlinx.coroutines.launch

/** 看穿眼镜一次的价钱（龙门币）。 */
internal const val INNER_THOUGHTS_PRICE = 100

/**
 * 与干员 [op] 的私聊页：顶栏（头像进资料页、看穿眼镜），消息列表（长按撤回、重新生成、继续生成、朗读），
 * 输入栏（语音输入）和它的菜单（聊天记录、存档、语音通话、礼物、编辑干员、导出聊天、干员卡导入导出、重新开始）。
 * 打开前路由已选中这位干员的会话；离开时清掉选择。
 */
@Composable
fun ChatScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit,
    op: Operator,
    onEditOperator: () -> Unit,
    onDetailRoute: () -> Unit,
    onHistory: () -> Unit,
    onArchive: () -> Unit,
    onVoiceCall: () -> Unit
) {
    val chat = viewModel.chatViewModel
    val settings = viewModel.settings
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session by viewModel.currentSession.collectAsState()
    val rawMessages = chat.messages.collectAsState()
    val sessionRestartAt = chat.sessionRestartAt.collectAsState()
    // Wrapped as State so parseChatMessages receives the profile as one more State input, next to
    // rawMessages and sessionRestartAt.
    val userProfile = remember { derivedStateOf { viewModel.userProfile } }
    val inputText by viewModel.inputText.collectAsState()
    val loadingSessions by chat.loadingSessions.collectAsState()
    val hasMore by chat.hasMoreMessages.collectAsState()
    val isLoadingOlder by chat.isLoadingOlder.collectAsState()
    val browsingHistory by chat.browsingHistory.collectAsState()
    val scrollToMessageId by chat.scrollToMessageId.collectAsState()
    // 重新开始后旧消息要改成淡显，缓存随之重建。
    val cache = remember(op.id, sessionRestartAt.value) { IncrementalMessageCache<Long, ChatMessage, List<ChatUiMessage>>() }
    // The State objects themselves are passed, not their values. The reads then happen inside
    // derivedStateOf, which recomputes when any of them changes, while the remember keys swap in a
    // new cache after a restart or an operator change.
    val uiMessages by remember(op, cache) { derivedStateOf { parseChatMessages(cache, op, rawMessages, userProfile, sessionRestartAt) } }
    val listState = rememberLazyListState()
    // Recomputed on every recomposition from the loading set and the current session. It drives
    // both the typing indicator and the input bar.
    val isLoading = isLoadingFor(loadingSessions, session)

    // These stay as MutableState objects rather than delegates because InnerThoughtsJob receives
    // them and writes the result and the loading flag itself.
    val innerThoughts = remember { mutableStateOf("") }
    val innerLoading = remember { mutableStateOf(false) }
    var showInnerThoughts by remember { mutableStateOf(false) }
    var showExport by remember { mutableStateOf(false) }
    var confirmRestart by remember { mutableStateOf(false) }
    var showGift by remember { mutableStateOf(false) }

    // Keyed on op.id, so switching to another operator disposes the old effect and clears the
    // selection for the previous one.
    DisposableEffect(op.id) { ClearSelectionOnDispose(viewModel, op) }

    // 朗读回复与语音输入。
    val audioController = remember { LocalAudioController(context) }
    val ttsPlayer = remember { ChatTtsPlayer(context, settings) }
    DisposableEffect(Unit) { ReleaseAudioOnDispose(audioController, ttsPlayer) }
    // Compared with each message's messageKey from onPlay, so MessageList can mark the segment
    // that is being spoken.
    val speakingKey by ttsPlayer.speakingKey.collectAsState()
    fun toast(text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    // Returns the recording flag and the toggle handler. The finished recording is transcribed in
    // this screen's scope, so leaving the page cancels the transcription.
    val (recording, onVoice) = rememberVoiceInputToggle(audioController) {
        scope.launch { transcribeRecording(settings, audioController, it, context, viewModel) }
    }

    // 干员卡：导出当前干员；导入的人设与外观换到当前干员上。
    val selectedCardForImport = remember { mutableStateOf<OperatorPackage?>(null) }
    // This one map is shared by CardRelationshipMappings, which edits it, and ChatImportButton,
    // which applies it.
    val relationshipMappings = remember { mutableStateOf(emptyMap<String, String>()) }
    val importCandidates = remember { mutableStateOf(emptyList<Operator>()) }
    val showImportModePicker = remember { mutableStateOf(false) }
    // OpenDocument yields null when the picker is cancelled, and nothing happens then.
    // importOperatorCard receives every state it fills, including the picker flag that opens the
    // import dialog.
    val importCard = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { importOperatorCard(context, it, selectedCardForImport, relationshipMappings, viewModel, op, importCandidates, showImportModePicker) } }
    }
    // The file name is suggested by the launch call in the menu, as the operator's name plus
    // ".card".
    val exportCard = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        uri?.let { scope.launch { exportOperatorCardAndNotify(viewModel, settings, context, op, it) } }
    }
    // The session is unhidden using whatever session is current when the effect starts, and
    // operator statuses are refreshed once per operator.
    LaunchedEffect(op.id) {
        session?.let { viewModel.unhideChatSession(it.id) }
        viewModel.refreshAllOperatorStatusOnChat()
    }
    // 打开后到的回复逐段显示，显示顺序记在库里，重新打开时照旧；之前的回复直接显示。
    val openedAt = remember { System.currentTimeMillis() }
    var displayEvents by remember { mutableStateOf(emptyList<ChatDisplayEvent>()) }
    var displayEventsLoaded by remember { mutableStateOf(false) }
    // displayEventsLoaded becomes true even when there is no session, with an empty list.
    // MessageList can therefore tell "no events" apart from "not loaded yet".
    LaunchedEffect(session?.id) {
        displayEvents = session?.let { viewModel.getDisplayEvents(it.id) }.orEmpty()
        displayEventsLoaded = true
    }

    Column(Modifier.fillMaxSize().background(BG).systemBarsPadding().imePadding()) {
        Row(
            Modifier.fillMaxWidth().background(HeaderEnd).heightIn(min = 56.dp).padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TextPrimary)
            }
            OperatorAvatarImage(op.avatarUri, op.name, Modifier.size(36.dp).clickable(onClick = onDetailRoute))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f).clickable(onClick = onDetailRoute)) {
                Text(op.name, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val status = ChatStatusDetails(op.emotion, op.location, op.activity)
                // While a reply is loading this shows the typing text. Otherwise blank parts are
                // dropped, so location "Dorm", an empty activity and emotion "calm" give "Dorm ·
                // calm".
                Text(
                    if (isLoading) "对方正在输入..." else listOf(status.location, status.activity, status.emotion).filter { it.isNotBlank() }.joinToString(" · "),
                    color = TextTertiary,
                    fontSize = 11.sp,
                    maxLines = 1
                )
            }
            // A second tap while a read is running does nothing. With an lmb of 80 against a price
            // of 100 the user gets a toast and nothing is deducted.
            IconButton(onClick = {
                if (innerLoading.value) return@IconButton
                // 先扣费，读取失败时 InnerThoughtsJob 会退回。
                if (settings.lmb < INNER_THOUGHTS_PRICE) {
                    Toast.makeText(context, "龙门币不足：看穿眼镜需要${INNER_THOUGHTS_PRICE}龙门币", Toast.LENGTH_SHORT).show()
                    return@IconButton
                }
                settings.addLmb(-INNER_THOUGHTS_PRICE)
                innerThoughts.value = ""
                innerLoading.value = true
                showInnerThoughts = true
                scope.launch { InnerThoughtsJob(viewModel, settings, innerThoughts, innerLoading).execute() }
            }) {
                Icon(Icons.Default.Visibility, contentDescription = "看穿眼镜", tint = AccentOrange)
            }
        }

        // Without a session the display key is an empty string. Each reveal is stored by original
        // message id and segment index, so the reveal order survives reopening the page.
        MessageList(
            displaySessionKey = session?.id.orEmpty(),
            messages = uiMessages,
            listState = listState,
            onRecall = { id, segment -> chat.recallMessage(id, segment) },
            onRegenerate = { chat.regenerate(it) },
            onContinue = { chat.continueReply(it) },
            onRetry = { chat.retryReply(it) },
            progressiveDisplay = true,
            displayEvents = displayEvents,
            displayEventsLoaded = displayEventsLoaded,
            legacyMessageCutoff = openedAt,
            onReveal = { message, at -> viewModel.repository.recordDisplayEvent(message.originalMessageId, message.segmentIndex, session?.id.orEmpty(), at) },
            onSegmentRevealed = { ChatTrace.d("ChatScreen", "revealed ${eventKey(it)}") },
            onLoadOlder = { chat.loadOlderMessages() },
            isLoadingOlder = isLoadingOlder,
            hasMore = hasMore,
            browsingHistory = browsingHistory,
            onReturnToLatest = { chat.returnToLatest() },
            scrollToMessageId = scrollToMessageId,
            onScrollTargetConsumed = { chat.consumeScrollTarget() },
            onPlay = { message ->
                ttsPlayer.play(
                    ChatSpeech(message.content, op.voiceName, op.voiceSpeed.toDoubleOrNull() ?: 1.0, settings.getOperatorVoiceVolume(op.id), messageKey = "${message.originalMessageId}:${message.segmentIndex}:${message.id}")
                ) { toast("朗读失败：${it.message?.take(40) ?: "未知错误"}") }
            },
            speakingMessageKey = speakingKey.orEmpty(),
            modifier = Modifier.weight(1f)
        )

        ChatInputBar(
            text = inputText,
            onTextChange = { viewModel.updateInputText(it) },
            onSend = { submitted ->
                chat.sendMessage(submitted)
                viewModel.updateInputText(preserveEditedDraft(viewModel.inputText.value.trim(), submitted))
            },
            isLoading = isLoading,
            placeholder = "和${op.name}说点什么...",
            menuItems = {
                MenuChip("聊天记录", Primary, onHistory)
                MenuChip("存档", Primary, onArchive)
                MenuChip("语音通话", Primary, onVoiceCall)
                MenuChip("礼物", Primary) { showGift = true }
                MenuChip("编辑干员", Primary, onEditOperator)
                MenuChip("导出聊天", Primary) { showExport = true }
                MenuChip("导入干员卡", Primary) { importCard.launch(arrayOf("*/*")) }
                MenuChip("导出干员卡", Primary) { exportCard.launch("${op.name}.card") }
                MenuChip("重新开始", ErrorRed) { confirmRestart = true }
            },
            isRecording = recording,
            onVoice = onVoice
        )
    }

    // The card can be null here, in which case the name in the text is empty and no mapping rows
    // are shown.
    if (showImportModePicker.value) {
        val card = selectedCardForImport.value
        AlertDialog(
            onDismissRequest = { showImportModePicker.value = false },
            title = { Text("导入干员卡") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("把「${card?.let { it.payload.operator.name }.orEmpty()}」的人设、外观和提示词换到${op.name}身上；好感、状态与已有的关系保持不变，卡里的关系按下面的对应导入。")
                    card?.let { CardRelationshipMappings(it, importCandidates.value, relationshipMappings) }
                }
            },
            confirmButton = {
                ChatImportButton(card, scope, viewModel, settings, context, op, relationshipMappings, showImportModePicker, selectedCardForImport) {
                    Text("导入人设与外观")
                }
            },
            dismissButton = { TextButton(onClick = { showImportModePicker.value = false }) { Text("取消") } }
        )
    }

    // The spinner shows until InnerThoughtsJob sets innerLoading to false, and then the text it
    // wrote appears.
    if (showInnerThoughts) {
        AlertDialog(
            onDismissRequest = { showInnerThoughts = false },
            title = { Text("${op.name}的内心") },
            text = {
                if (innerLoading.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("正在读取内心独白...", color = TextSecondary)
                    }
                } else {
                    Text(innerThoughts.value, color = TextPrimary, modifier = Modifier.verticalScroll(rememberScrollState()))
                }
            },
            confirmButton = { TextButton(onClick = { showInnerThoughts = false }) { Text("关闭") } }
        )
    }

    if (showGift) {
        // GiftDialog gets an empty list. Its third callback argument is ignored, and only the gift
        // name and image reach sendGift.
        GiftDialog(emptyList(), onDismiss = { showGift = false }) { giftName, imageUri, _ ->
            showGift = false
            chat.sendGift(giftName, imageUri)
        }
    }

    if (showExport) {
        ChatExportDialog(
            operatorName = op.name,
            messages = rawMessages.value.takeLast(8),
            userProfile = viewModel.userProfile,
            operatorAvatarUri = op.avatarUri,
            onDismiss = { showExport = false }
        )
    }

    // restartSession runs only after this confirmation. If it changes sessionRestartAt, the
    // message cache keyed on that value is rebuilt, so older messages are parsed again.
    if (confirmRestart) {
        AlertDialog(
            onDismissRequest = { confirmRestart = false },
            title = { Text("重新开始会话") },
            text = { Text("之前的聊天会归档为旧篇章，${op.name}之后只记得新篇章的内容。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestart = false
                    chat.restartSession()
                }) { Text("重新开始", color = ErrorRed) }
            },
            dismissButton = { TextButton(onClick = { confirmRestart = false }) { Text("取消") } }
        )
    }
}
