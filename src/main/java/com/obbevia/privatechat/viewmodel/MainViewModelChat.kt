/*
 * Extension members that expose chatViewModel's private-chat state and query the open session's
 * history for the chat and history screens. Date lookups turn each timestamp into a yyyy-MM-dd
 * string in the device's default time zone and compare those strings, so a message's day follows
 * the device zone. Each history query reads currentSession once when called and returns an empty
 * list when no session is open.
 */
package com.obbevia.privatechat.viewmodel

import androidx.lifecycle.viewModelScope
import com.obbevia.privatechat.shared.data.AiReplyPreview
import com.obbevia.privatechat.shared.knowledge.KnowledgeBaseContextBuilder
import com.obbevia.privatechat.shared.model.ChatHistorySegment
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.Operator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

// 聊天页与聊天记录页要用的 MainViewModel 成员，都转给 chatViewModel。

/** 聊天页上当前会话的消息，旧的在前。 */
val MainViewModel.messages: StateFlow<List<ChatMessage>> get() = chatViewModel.messages

/** 聊天输入框里的草稿。 */
val MainViewModel.inputText: StateFlow<String> get() = chatViewModel.inputText

/**
 * Writes the draft straight into chatViewModel's flow without trimming, so the field shows exactly
 * what was typed.
 */
fun MainViewModel.updateInputText(text: String) {
    chatViewModel._inputText.value = text
}

/**
 * The selection runs in a coroutine, so it has not been applied yet when this returns.
 */
fun MainViewModel.selectOperator(operator: Operator) {
    viewModelScope.launch { chatViewModel.selectOperatorSync(operator) }
}

fun MainViewModel.clearSelection() = chatViewModel.clearSelection()

/** 回到聊天页并定位到当前会话里的消息 [messageId]。 */
fun MainViewModel.jumpToCurrentSessionMessage(messageId: Long) {
    // Does nothing when no session is open; the session is captured now, so the jump targets it
    // even if another session opens before the coroutine runs.
    val session = currentSession.value ?: return
    chatViewModel.jumpJob = viewModelScope.launch { chatViewModel.jumpToCurrentSessionMessage(messageId, session) }
}

/**
 * A new formatter is built for every call because SimpleDateFormat is not thread-safe.
 */
private fun day(timestamp: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))

/**
 * Loads the whole message list of the open session.
 */
private suspend fun MainViewModel.currentSessionMessages(): List<ChatMessage> =
    currentSession.value?.let { repository.getMessagesSync(it.id) }.orEmpty()

/** 当前会话有消息的日期（yyyy-MM-dd），新的在前。 */
suspend fun MainViewModel.getCurrentSessionMessageDates(): List<String> =
    currentSessionMessages().map { day(it.timestamp) }.distinct().sortedDescending()

/**
 * The date must be in the exact yyyy-MM-dd form that day() produces; matches keep the repository's
 * order.
 */
suspend fun MainViewModel.getCurrentSessionMessagesByDate(date: String): List<ChatMessage> =
    currentSessionMessages().filter { day(it.timestamp) == date }

/** 文字里含 [keyword] 的消息（AI 回复按其台词与旁白查找），新的在前；关键词为空时没有结果。 */
suspend fun MainViewModel.getCurrentSessionMessagesByKeyword(keyword: String): List<ChatMessage> {
    // The blank check comes before the trim; the keyword is trimmed when compared, so "  hi "
    // matches "Hi there".
    if (keyword.isBlank()) return emptyList()
    return currentSessionMessages().filter {
        // For ai_json messages the preview is extracted with no length limit; when extraction
        // gives null, the raw JSON is searched instead.
        val text = if (it.type == "ai_json") AiReplyPreview.extract(it.content, Int.MAX_VALUE) ?: it.content else it.content
        text.contains(keyword.trim(), ignoreCase = true)
    }.sortedWith(ChatMessageThenByIdComparator(ChatMessageTimestampComparator()).reversed())
}

/** 当前会话归档的旧篇章，新的在前；起止日期与条数由其中的消息得出。 */
suspend fun MainViewModel.getCurrentHistorySegments(): List<ChatHistorySegment> {
    // No open session means no segments.
    val session = currentSession.value ?: return emptyList()
    return repository.getHistorySegments(session.id).map { segment ->
        val messages = runCatching {
            // If a segment's JSON fails to decode, it still appears, with empty dates and a count
            // of 0 messages.
            chatViewModel.json.decodeFromString(ListSerializer(ChatMessage.serializer()), segment.messagesJson)
        }.getOrDefault(emptyList())
        // Start and end dates come from the first and last messages in stored order.
        segment.copy(
            startDate = messages.firstOrNull()?.let { day(it.timestamp) }.orEmpty(),
            endDate = messages.lastOrNull()?.let { day(it.timestamp) }.orEmpty(),
            summary = "共${messages.size}条消息"
        )
    }
}

/** 让会话 [sessionId] 重新出现在会话列表里。 */
suspend fun MainViewModel.unhideSession(sessionId: String) {
    // Removes the id and writes the set back, then rebuilds the shared session list with the new
    // hidden set so the session shows again.
    settings.hiddenIds = settings.hiddenIds - sessionId
    appState.refreshAllSessions(repository.getAllSessionsSync(), settings.hiddenIds)
}

/** 全体干员的位置、活动与情绪重新排一遍；[force] 为 false 时一小时内只做一次。 */
suspend fun MainViewModel.refreshAllOperatorStatus(force: Boolean) = operatorStateUpdater.refreshAll(force)

/**
 * Uses the group chat's builder, so private and group contexts share it; null when that builder is
 * absent.
 */
internal val MainViewModel.knowledgeBaseContextBuilder: KnowledgeBaseContextBuilder?
    get() = groupChatViewModel.knowledgeBaseContextBuilder
