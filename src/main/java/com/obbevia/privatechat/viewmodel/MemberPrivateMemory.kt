/*
 * Collects the private-chat knowledge of each recalled member, one after another, into a single
 * block with a header per member, or "无" when nothing is found.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

import kotlin.jvm.internal.Ref

/**
 * 成员私聊背景：逐个读取被召唤成员的私聊知识，合并为一段"私聊背景"；为空时返回"无"。
 */
internal suspend fun memberPrivateMemory(
    recalledMembers: List<Operator>,
    model: GroupChatViewModel,
    requestText: String,
    debugRoundId: String,
    groupSessionId: String,
    turnStartedAtMs: Ref.LongRef
): String {
    return buildString {
        // Members are read sequentially, each capped at 20 s but all against the shared turn
        // budget, so later members may get less time or be skipped.
        recalledMembers.forEach { member ->
            val privateMemory = if (model.settings.isMemoryInjectionAllowed("group_chat", "MEMBER_PRIVATE_CHAT")) optionalGroupContext(
                debugRoundId = debugRoundId,
                groupSessionId = groupSessionId,
                turnStartedAtMs = turnStartedAtMs,
                label = "成员私聊背景",
                action = "member_private_memory_read",
                timeoutMs = 20000L,
                fallback = ""
            ) {
                GroupMemberKnowledgeAction(model, member, requestText)()
            } else ""
            // Blank results add no header; with an empty member list the final ifBlank gives "无".
            if (privateMemory.isNotBlank()) {
                appendLine("【用户本轮提起的${member.name}私聊背景，所有成员可自然回应】")
                appendLine(privateMemory)
            }
        }
    }.ifBlank { "无" }
}
