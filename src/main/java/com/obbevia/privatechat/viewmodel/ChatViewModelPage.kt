/*
 * Chat-page actions keep a window of messages in _messages sorted by windowOrder. Opening a
 * session loads the newest page and starts a collector, whose updates are merged in unless the
 * user is browsing history; older pages are prepended on request. Sending stores the user message
 * and its reply turn, then runs the turn under the session mutex, and unfinished turns go to
 * ManualReplyScheduler. Restart stores the new restart time at once and runs archive cleanup as a
 * tracked job that later sends wait for.
 */
package com.obbevia.privatechat.viewmodel

import android.app.Application
import com.obbevia.privatechat.automation.ManualReplyScheduler
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.OfflineModeResponse
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.ui.chat.util.MessageParser
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.koin.core.context.GlobalContext

// 聊天页的操作：打开会话、翻页、发送、撤回、重新生成、重新开始。

private val windowOrder = FlowMergeThenByIdComparator(FlowMergeTimestampComparator())

/** 打开干员的私聊：取得（或建立）会话，读最近一页消息，并开始跟随会话的消息流。 */
suspend fun ChatViewModel.selectOperatorSync(operator: Operator) {
    val session = sessionFor(operator)
    // A running jump finishes first, so its scroll target is in place when keepJump is decided.
    jumpJob?.join()
    // 从聊天记录跳回同一会话时，保留跳转定位好的窗口。
    val keepJump = _currentSession.value?.id == session.id && _scrollToMessageId.value != null
    // The old collector stops before the current session changes, so it cannot merge another
    // session's page.
    messageCollectJob?.cancel()
    _selectedOperator.value = operator
    _currentSession.value = session
    _currentMode.value = session.mode
    _sessionRestartAt.value = settings.getSessionRestartAt(session.id)
    if (!keepJump) {
        _browsingHistory.value = false
        _scrollToMessageId.value = null
        // The page is loaded directly, so the window is filled before the collector's first
        // update.
        showLatest(session)
    }
    // The collector runs in scope until the next selection or clearSelection.
    messageCollectJob = scope.launch { selectOperatorCollect(session) }
}

/** 窗口换成会话最新的一页。 */
private suspend fun ChatViewModel.showLatest(session: ChatSession) {
    val recent = initialMessages(session)
    _messages.value = recent.sortedWith(windowOrder)
    // A full page of 50 means older messages may exist; fewer means the start was reached.
    _hasMoreMessages.value = recent.size >= pageSize
}

/** 关掉聊天页：不再跟随消息流，清空当前会话。 */
fun ChatViewModel.clearSelection() {
    messageCollectJob?.cancel()
    _currentSession.value = null
    _selectedOperator.value = null
    _messages.value = emptyList()
}

/** 消息流发来最新一页：并入窗口，已加载的更早消息留在它前面。翻看历史时不动窗口。 */
internal fun ChatViewModel.mergeMessagesFromFlow(recent: List<ChatMessage>) {
    // While browsing history, the window stays where the jump put it.
    if (_browsingHistory.value) return
    val oldest = recent.minWithOrNull(windowOrder)
    // 不满一页说明会话里没有更早的消息了。
    val older = if (oldest == null || recent.size < pageSize) emptyList() else _messages.value.filter { windowOrder.compare(it, oldest) < 0 }
    _messages.value = (older + recent).sortedWith(windowOrder)
}

/** 在窗口前面补一页更早的消息。 */
fun ChatViewModel.loadOlderMessages() {
    val session = _currentSession.value ?: return
    scope.loadOlderPage(repository, session.id, pageSize, _messages, _isLoadingOlder, _hasMoreMessages) { _currentSession.value?.id == session.id }
}

/**
 * 私聊与群聊页共用：在 [messages] 前面补会话 [sessionId] 的一页更早消息；读完时 [isCurrent] 为假
 * （已换了会话）则丢弃。
 */
internal fun CoroutineScope.loadOlderPage(
    repository: ChatRepository,
    sessionId: String,
    pageSize: Int,
    messages: MutableStateFlow<List<ChatMessage>>,
    isLoading: MutableStateFlow<Boolean>,
    hasMore: MutableStateFlow<Boolean>,
    isCurrent: () -> Boolean
) {
    // An empty window has no anchor to page from, and a load already in progress is not started
    // twice.
    val first = messages.value.firstOrNull() ?: return
    if (isLoading.value) return
    isLoading.value = true
    launch {
        try {
            // The oldest message's timestamp and id are the cursor for the earlier page.
            val older = repository.getMessagesBefore(sessionId, first.timestamp, first.id, pageSize)
            // When the result is dropped, finally still resets isLoading.
            if (!isCurrent()) return@launch
            // distinctBy keeps the first copy of each id, after which the list is sorted again by
            // time and id.
            messages.value = (older + messages.value).distinctBy { it.id }
                .sortedWith(LoadOlderThenByIdComparator(LoadOlderTimestampComparator()))
            // A short page means the session's start was reached.
            hasMore.value = older.size >= pageSize
        } finally {
            isLoading.value = false
        }
    }
}

/** 从翻看的历史回到最新消息。 */
fun ChatViewModel.returnToLatest() {
    val session = _currentSession.value ?: return
    _browsingHistory.value = false
    // The flag clears first, so flow updates are merged again while the latest page loads.
    scope.launch { showLatest(session) }
}

fun ChatViewModel.consumeScrollTarget() {
    _scrollToMessageId.value = null
}

/** 发送用户消息并登记它的回复轮次，随即在本进程里生成回复；[hiddenGift] 时它是礼物消息，回复轮次的来源为 gift。 */
fun ChatViewModel.sendMessage(content: String, hiddenGift: Boolean = false) {
    val session = _currentSession.value ?: return
    val mode = _currentMode.value
    launchRequest(session.id) {
        // 重新开始的归档还没做完时，新消息要排在开篇提示之后。
        privateRestartCleanupJobs[session.id]?.let { awaitRestartCleanup(it) }
        val now = System.currentTimeMillis()
        val msgId = repository.getNextMessageId()
        // A hidden gift is stored as gift_hidden; other content as text.
        val userMessage = ChatMessage(id = msgId, sessionId = session.id, senderName = "我", content = content, type = if (hiddenGift) "gift_hidden" else "text", mode = mode, timestamp = now, isMe = true)
        val turnId = UUID.randomUUID().toString()
        // The message and its turn are both stored before generation starts, so the turn outlives
        // this coroutine.
        sendMessageAndCreateReplyTurn(session, userMessage, turnId, hiddenGift, msgId, mode, now)
        replyInSession(session.id, turnId)
    }
}

/** 在会话的 AI 锁内生成回复轮次 [turnId]，期间显示正在输入；没做完的轮次交给后台稍后重试。 */
private suspend fun ChatViewModel.replyInSession(sessionId: String, turnId: String) {
    val requestId = System.nanoTime()
    beginLoading(sessionId, requestId)
    try {
        // runReplyTurn returns false only for a turn that may be retried later; that turn is
        // handed to ManualReplyScheduler.
        if (!aiMutexFor(sessionId).withLock { runReplyTurn(turnId) }) {
            ManualReplyScheduler.scheduleTurn(GlobalContext.get().get<Application>(), turnId)
        }
    } finally {
        // The waiting state ends whether the turn succeeded, failed or threw.
        finishLoading(sessionId, requestId)
    }
}

/** 重试失败的回复：去掉失败提示 [failedId]，为它前面那句用户消息再生成一次回复；回应失败的礼物改回 gift_hidden，为它本身再生成一次。 */
fun ChatViewModel.retryReply(failedId: Long) {
    val session = _currentSession.value ?: return
    launchRequest(session.id) {
        val failed = repository.getMessageById(failedId) ?: return@launchRequest
        val gift = failed.type == "gift_reply_failed"
        // For a failure notice, the source is the newest user message in the page before it.
        // Without one, nothing happens.
        val source = if (gift) failed else repository.getMessagesBefore(session.id, failed.timestamp, failed.id, pageSize).firstOrNull { it.isMe }
            ?: return@launchRequest
        // A failed gift card goes back to gift_hidden; a failure notice is deleted.
        if (gift) repository.updateMessageType(failedId, "gift_hidden") else repository.deleteMessage(failedId)
        // 来源消息已有（失败的）轮次时重新跑它；没有时登记一个。
        val turnId = repository.replyTurns.idBySource(session.id, source.id) ?: UUID.randomUUID().toString().also { turnId ->
            val now = System.currentTimeMillis()
            // A new turn starts pending with zero attempts, in the failed message's mode.
            repository.replyTurns.create(ReplyTurn(turnId, session.id, "private", if (gift) "gift" else "manual", source.id, "", failed.mode, "pending", 0, now, "", 0L, null, "", now, now, 0L))
        }
        replyInSession(session.id, turnId)
    }
}

/**
 * 撤回：普通消息整条删除；AI 回复只撤回第 [segmentIndex] 段，最后一段撤回时整条删除。
 * 之后按会话重建上下文。
 */
fun ChatViewModel.recallMessage(messageId: Long, segmentIndex: Int) {
    scope.launch {
        val message = repository.getMessageById(messageId) ?: return@launch
        val segments = if (message.type == "ai_json") MessageParser.segmentsOf(message.content) else null
        // othersLeft is true only when another segment is neither recalled nor blank. Messages
        // that are not ai_json have no segments and are always removed whole.
        val othersLeft = segments?.withIndex()?.any { (i, s) -> i != segmentIndex && !s.recalled && s.content.isNotBlank() } == true
        if (!othersLeft) {
            recallMessageStep(messageId, message.sessionId)
            // The window drops the message at once, without waiting for the flow.
            _messages.value = _messages.value.filterNot { it.id == messageId }
            return@launch
        }
        val reply = json.decodeFromString(OfflineModeResponse.serializer(), message.content)
        val updated = json.encodeToString(
            OfflineModeResponse.serializer(),
            reply.copy(segments = segments!!.mapIndexed { i, s -> if (i == segmentIndex) s.copy(recalled = true) else s })
        )
        recallMessageSegmentStep(message, messageId, updated, segmentIndex)
        // The window gets the updated content directly.
        _messages.value = _messages.value.map { if (it.id == messageId) it.copy(content = updated) else it }
    }
}

/** 按同一句用户消息重新生成角色的回复 [messageId]，成功后原地替换。 */
fun ChatViewModel.regenerate(messageId: Long) {
    val session = _currentSession.value ?: return
    launchRequest(session.id) {
        val original = repository.getMessageById(messageId)?.takeIf { it.type == "ai_json" } ?: return@launchRequest
        // getMessagesBefore 新的在前：第一条用户消息就是这条回复所答的。
        val userMsg = repository.getMessagesBefore(session.id, original.timestamp, original.id, pageSize).firstOrNull { it.isMe }
            ?: return@launchRequest
        // The previous reply is passed as rendered prompt text, not raw JSON.
        regenerateAiMessageJob(session, System.nanoTime(), userMsg, formatPrivateHistoryForPrompt(original), original.id, original.mode, original)
    }
}

/**
 * 重新生成时的请求消息：与普通回复相同，只是历史截到这条回复之前（所答的用户消息不重复出现），
 * 并告诉模型上一版回复，请它换一种说法。
 */
internal suspend fun ChatViewModel.buildRegenerateApiMessages(
    session: ChatSession,
    userContent: String,
    previousReply: String,
    idsToExclude: Set<Long>,
    regeneratingAiMessageId: Long,
    mode: String
) = buildApiMessages(session, userContent, idsToExclude, regeneratingAiMessageId, mode).let { messages ->
    val history = messages.dropLast(1).let { if (it.lastOrNull() == messages.last()) it.dropLast(1) else it }
    // The note about the previous reply sits just before the user message.
    history + com.obbevia.privatechat.shared.model.AiMessage("system", "你上一次的回复是：\n$previousReply\n请重新回复这句话，换一种说法。") + messages.last()
}

/** 会话不是当前打开的那个时，未读数加一。 */
internal suspend fun ChatViewModel.markUnreadIfNotCurrent(sessionId: String) {
    if (_currentSession.value?.id == sessionId) return
    // The count is raised by writing back a copy of the stored session.
    repository.getSession(sessionId)?.let { repository.insertSession(it.copy(unreadCount = it.unreadCount + 1)) }
}

/** 重新开始会话：此刻之前的消息成为旧篇章，归档为历史段，由旧消息得来的记忆清掉。 */
fun ChatViewModel.restartSession() {
    val session = _currentSession.value ?: return
    val restartAt = System.currentTimeMillis()
    val previousRestartAt = settings.getSessionRestartAt(session.id)
    // The restart time is stored and published before cleanup starts, so history filters use it at
    // once.
    settings.putSessionRestartAt(session.id, restartAt)
    _sessionRestartAt.value = restartAt
    // Lazy start puts the job in privateRestartCleanupJobs before it runs, where sendMessage can
    // find it.
    val cleanup = scope.launch(start = CoroutineStart.LAZY) { restartSessionCleanup(session, restartAt, previousRestartAt) }
    privateRestartCleanupJobs[session.id] = cleanup
    cleanup.start()
}

/** 会话当前篇章（重新开始之后）的全部消息。 */
internal suspend fun ChatViewModel.currentChapterMessages(sessionId: String): List<ChatMessage> {
    val restartAt = settings.getSessionRestartAt(sessionId)
    // Messages stamped at or after the restart time form the current chapter.
    return repository.getMessagesSync(sessionId).filter { it.timestamp >= restartAt }
}

internal fun ChatViewModel.clearPrivateTurnState(sessionId: String) {
    // The state is stored per session, under a key suffixed with the session id.
    settings.putString("private_turn_state_$sessionId", "")
}
