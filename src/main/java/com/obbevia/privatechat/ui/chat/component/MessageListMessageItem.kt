/*
 * Renders the message at index as a MessageBubble. It works out whether to show a timestamp, which
 * actions to offer, whether a failed message has delivered messages after it, and whether this
 * message is the one being spoken. Each action sends the message's originalMessageId to a caller
 * callback; an action that does not apply is passed as null.
 */
package com.obbevia.privatechat.ui.chat.component

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obbevia.privatechat.ui.chat.model.ChatUiMessage

/**
 * 消息列表项渲染，将 ChatUiMessage 渲染为 MessageBubble，绑定撤回、重新生成、继续、重试、播放等回调。
 */
@Composable
internal fun LazyItemScope.MessageListMessageItem(displayMessages: List<ChatUiMessage>, onRecall: (Long, Int) -> Unit, onRegenerate: ((Long) -> Unit)?, onContinue: ((Long) -> Unit)?, latestRoleReplyId: Long?, onRetry: ((Long) -> Unit)?, onSenderClick: ((String) -> Unit)?, onPlay: ((ChatUiMessage) -> Unit)?, speakingMessageKey: String?, index: Int) {
    val msg = displayMessages[index]
    // For index 0, prevTime is 0L, which forces the time to show. A message 200,000 ms after the
    // previous one exceeds 180,000, so it also shows its time.
    val prevTime = if (index > 0) displayMessages[index - 1].timestamp else 0L
    // 第一条消息或与上一条相隔超过 3 分钟时显示时间
    val showTime = prevTime == 0L || msg.timestamp - prevTime > 180000L

    // Keying remember on the callback and the message keeps the same lambda instance until either
    // of them changes.
    val recall: () -> Unit = remember(onRecall, msg) { { recallMessage(onRecall, msg) } }
    // Regenerate is offered only for messages not sent by me.
    val regenerate: (() -> Unit)? = if (onRegenerate != null && !msg.isMe) {
        remember(onRegenerate, msg) { { regenerateMessage(onRegenerate, msg) } }
    } else {
        null
    }
    // 只有最新一条角色回复可以继续
    val continueReply: (() -> Unit)? = if (onContinue != null && !msg.isMe && !msg.isSystem && msg.originalMessageId == latestRoleReplyId) {
        remember(onContinue, msg) { { continueMessage(onContinue, msg) } }
    } else {
        null
    }
    val retry: (() -> Unit)? = if (onRetry != null && (msg.isSendFailed || msg.giftReplyFailed)) {
        remember(onRetry, msg) { { retryMessage(onRetry, msg) } }
    } else {
        null
    }
    // 失败的消息之后是否还有正常的非系统消息
    val hasLaterDelivered = if (msg.isSendFailed || msg.giftReplyFailed) {
        // Scans every later message, so the cost is linear for each failed item.
        displayMessages.drop(index + 1).any { !it.isSendFailed && !it.giftReplyFailed && !it.isSystem }
    } else {
        false
    }

    // The last argument is true only when speakingMessageKey equals
    // originalMessageId:segmentIndex:id, for example "42:1:7".
    MessageBubble(
        msg,
        showTime,
        recall,
        regenerate,
        continueReply,
        retry,
        hasLaterDelivered,
        onSenderClick,
        onPlay,
        speakingMessageKey == "${msg.originalMessageId}:${msg.segmentIndex}:${msg.id}"
    )
}

/**
 * Recall alone passes segmentIndex along with originalMessageId; the other helpers pass only the
 * id.
 */
private fun recallMessage(onRecall: (Long, Int) -> Unit, msg: ChatUiMessage): Unit {
    onRecall(msg.originalMessageId, msg.segmentIndex)
}

private fun regenerateMessage(onRegenerate: (Long) -> Unit, msg: ChatUiMessage): Unit {
    onRegenerate(msg.originalMessageId)
}

private fun continueMessage(onContinue: (Long) -> Unit, msg: ChatUiMessage): Unit {
    onContinue(msg.originalMessageId)
}

private fun retryMessage(onRetry: (Long) -> Unit, msg: ChatUiMessage): Unit {
    onRetry(msg.originalMessageId)
}
