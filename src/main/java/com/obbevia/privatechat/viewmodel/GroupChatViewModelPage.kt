/*
 * Runs the group page. Selecting a group resets the page state and starts a new collector, and
 * each flow emission is merged with any older pages already loaded. Sending writes the user
 * message together with a pending reply turn, then runs the turn in this process. A turn that
 * runReplyTurn reports as unfinished goes to ManualReplyScheduler. Summary retries and recalls are
 * launched on the same scope.
 */
package com.obbevia.privatechat.viewmodel

import android.app.Application
import com.obbevia.privatechat.automation.ManualReplyScheduler
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ReplyTurn
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// 群聊页的操作：打开群、跟随消息流、发送、离开。

/** 群聊页跟随的最近消息条数。 */
private const val GROUP_PAGE_SIZE = 200

/** 打开群 [groupId]：读它重新开始的时刻，开始跟随最近的消息；摘要失败待重试时排上重试。 */
fun GroupChatViewModel.selectGroup(groupId: String, groupName: String) {
    // Cancelled first so emissions for the previous group cannot land after the state is reset.
    groupCollectJob?.cancel()
    _currentGroupId.value = groupId
    _groupMessages.value = emptyList()
    // A stored 0 means the group never restarted and is exposed as null.
    _groupRestartAt.value = settings.getSessionRestartAt(groupId).takeIf { it > 0L }
    groupCollectJob = scope.launch { repository.getRecentMessages(groupId, GROUP_PAGE_SIZE).collect(GroupMessagesCollector(this@selectGroup, groupId)) }
    val status = settings.getRollingSummaryStatus(groupId)
    // A retry is scheduled only when the last summary failed and automatic retry is on.
    if (status.state == "failed" && settings.summaryAutoRetryEnabled) scheduleGroupSummaryRetry(groupId, groupName, status.nextRetryAt)
}

/** 消息流发来当前群最近的消息（新的在前），按时间排好放上页面；已读进来的更早消息留在它前面。 */
internal fun GroupChatViewModel.mergeGroupMessagesFromFlow(recent: List<ChatMessage>) {
    // Ordered by timestamp, then by id.
    val order = FlowMergeThenByIdComparator(FlowMergeTimestampComparator())
    val oldest = recent.minWithOrNull(order)
    // 不满一页说明群里没有更早的消息了。
    val older = if (oldest == null || recent.size < GROUP_PAGE_SIZE) emptyList() else _groupMessages.value.filter { order.compare(it, oldest) < 0 }
    // With 120 recent messages the flag becomes false and with 200 true; while older entries are
    // kept, the flag is left as the older-page loader set it.
    if (older.isEmpty()) _hasMoreGroupMessages.value = recent.size >= GROUP_PAGE_SIZE
    _groupMessages.value = (older + recent).sortedWith(order)
}

/** 在群聊页前面补一页更早的消息。 */
fun GroupChatViewModel.loadOlderGroupMessages() {
    val groupId = _currentGroupId.value ?: return
    // The lambda reports whether the same group is still open at the moment it is called.
    scope.loadOlderPage(repository, groupId, GROUP_PAGE_SIZE, _groupMessages, _isLoadingOlderGroupMessages, _hasMoreGroupMessages) { _currentGroupId.value == groupId }
}

/** 离开群聊页：不再跟随消息流，清空当前群。 */
fun GroupChatViewModel.clearCurrentGroup() {
    groupCollectJob?.cancel()
    _currentGroupId.value = null
    _groupMessages.value = emptyList()
}

/**
 * 发送用户消息并登记成员的回复轮次，随即在本进程里生成；没做完的轮次交给后台稍后重试。
 * [hiddenGift] 时它是礼物消息，回复轮次的来源为 gift。
 */
fun GroupChatViewModel.sendGroupMessage(groupId: String, content: String, hiddenGift: Boolean = false) {
    scope.launch {
        val session = getGroupSession(groupId) ?: return@launch
        val now = System.currentTimeMillis()
        val msgId = getNextUserMessageId()
        val turnId = UUID.randomUUID().toString()
        // The user message and its pending turn are written in one repository call; a gift message
        // is typed gift_hidden and its turn triggered as gift.
        repository.sendMessageAndCreateReplyTurn(
            groupId,
            ChatMessage(id = msgId, sessionId = groupId, senderName = "我", content = content, type = if (hiddenGift) "gift_hidden" else "text", mode = session.mode, timestamp = now, isMe = true),
            ReplyTurn(turnId, groupId, "group", if (hiddenGift) "gift" else "manual", msgId, "", session.mode, "pending", 0, now, "", 0L, null, "", now, now, 0L)
        )
        // Started lazily so the job is in groupReplyJobs, the group is marked loading and the
        // completion handler is attached before the body can finish and remove them.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // false means the attempt failed with retries left, so the turn goes to the background
            // scheduler.
            if (!runReplyTurn(turnId)) ManualReplyScheduler.scheduleTurn(context as Application, turnId)
        }
        groupReplyJobs[groupId] = job
        _loadingGroups.update { it + groupId }
        val onDone = JobCompletionHandler(groupId, job, this@sendGroupMessage, msgId)
        job.invokeOnCompletion { onDone(it) }
        job.start()
    }
}

/** 重试回复失败的用户消息 [messageId]：恢复它的类型，在本进程里再跑一次它的回复轮次。 */
fun GroupChatViewModel.retryGroupReply(groupId: String, messageId: Long) {
    scope.launch {
        val message = repository.getMessageById(messageId) ?: return@launch
        val turnId = repository.replyTurns.idBySource(groupId, messageId) ?: return@launch
        // The flag tells updateFailedMessageType whether the message was a gift.
        updateFailedMessageType(this@retryGroupReply, messageId, message.type == "gift_reply_failed")
        _loadingGroups.update { it + groupId }
        // finally clears the loading mark even when the run throws or is cancelled.
        try {
            if (!runReplyTurn(turnId)) ManualReplyScheduler.scheduleTurn(context as Application, turnId)
        } finally {
            _loadingGroups.update { it - groupId }
        }
    }
}

/** 到 [retryAt] 再试一次失败的群聊摘要；同一群只排一个。 */
internal fun GroupChatViewModel.scheduleGroupSummaryRetry(groupSessionId: String, groupName: String, retryAt: Long) {
    // computeIfAbsent keeps one job per group; starting a job that has already started does
    // nothing.
    groupSummaryRetryJobs.computeIfAbsent(groupSessionId) {
        scope.launch(start = CoroutineStart.LAZY) { GroupSummaryRetryAction(retryAt, this@scheduleGroupSummaryRetry, groupSessionId, groupName)(this) }
    }.start()
}

/** 撤回群消息 [messageId]（整条），随后按群重建上下文。 */
fun GroupChatViewModel.recallGroupMessage(groupId: String, messageId: Long) {
    scope.launch {
        // The message is deleted before the rebuild runs.
        repository.deleteMessage(messageId)
        rebuildGroupContextAfterRecall(groupId, this@recallGroupMessage, messageId)
    }
}
