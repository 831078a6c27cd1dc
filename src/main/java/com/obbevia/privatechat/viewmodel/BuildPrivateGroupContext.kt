/*
 * Builds the group-chat recap section of a private prompt. It picks group sessions that list the
 * operator as a member and have been active since the cutoff, keeps the two most recently active,
 * and renders up to six recent lines from each under a heading.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.data.AiReplyPreview

/**
 * 私聊提示词里的群聊近况：干员 [operatorId] 所在、[since] 之后有动静的群里最新的两个，
 * 各取最后几条发言。没有这样的群时为空串。
 */
internal suspend fun ChatViewModel.buildPrivateGroupContext(operatorId: String, since: Long): String {
    val user = settings.getString("user_nickname", "博士")
    return repository.getAllSessionsSync()
        .filter { group -> group.operatorId.startsWith("group") && group.lastTime >= since && operatorId in group.members.split(',').map { it.trim() } }
        .sortedWith(SessionLastTimeDescendingComparator())
        .take(2)
        .map { group ->
            val lines = repository.getRecentMessagesSync(group.id, 6).asReversed().joinToString("\n") {
                // Every line is capped at 120 characters. Operator messages use the extracted
                // preview and fall back to the raw text when extract gives null.
                if (it.isMe) "$user：${it.content.take(120)}" else AiReplyPreview.extract(it.content, 120) ?: it.content.take(120)
            }
            "【群聊「${group.operatorName}」近况】\n$lines\n"
        }.joinToString("")
}
