/*
 * Stores the user's outgoing group message and a pending reply turn through a single repository
 * call. The turn uses the message id as its source id, and both share the session id and mode.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ReplyTurn
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** 保存用户发出的群聊消息，并同时创建待处理的回复轮次。 */
private class GroupMessageReplyAction(
    private val viewModel: GroupChatViewModel,
    private val groupSessionId: String,
    private val userMsgId: Long,
    private val text: String,
    private val mode: String,
    private val userMessageTimestamp: Long,
    private val replyTurnId: Ref.ObjectRef<String>,
    private val turnNow: Long
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // replyTurnId.element is read at call time, so the caller must set it before invoking.
        // Several ReplyTurn arguments are positional, so their meaning follows the constructor's
        // order, and turnNow fills three of those slots. senderName "我" with isMe true marks the
        // message as the user's own.
        viewModel.repository.sendMessageAndCreateReplyTurn(
            sessionId = groupSessionId,
            message = ChatMessage(
                id = userMsgId,
                sessionId = groupSessionId,
                senderName = "我",
                content = text,
                type = "text",
                mode = mode,
                timestamp = userMessageTimestamp,
                isMe = true
            ),
            turn = ReplyTurn(
                id = replyTurnId.element,
                sessionId = groupSessionId,
                surface = "group",
                triggerKind = "manual",
                sourceMessageId = userMsgId,
                "",
                mode = mode,
                status = "pending",
                0,
                turnNow,
                "",
                0L,
                null,
                "",
                turnNow,
                turnNow,
                0L
            )
        )
    }
}
