/*
 * Reads public moment and moment-comment memory for the group turn when settings allow either
 * source, and returns "无" when neither is allowed.
 */
package com.obbevia.privatechat.viewmodel

import kotlin.jvm.internal.Ref

/**
 * 公开记忆：MOMENT 与 MOMENT_COMMENT 共用的公开范围上下文。
 */
internal suspend fun publicMemory(
    model: GroupChatViewModel,
    requestText: String,
    debugRoundId: String,
    groupSessionId: String,
    turnStartedAtMs: Ref.LongRef
): String {
    if (!model.settings.isMemoryInjectionAllowed("group_chat", "MOMENT") &&
        !model.settings.isMemoryInjectionAllowed("group_chat", "MOMENT_COMMENT")
    ) return "无"
    // Only allowed sources are passed on, so with just MOMENT enabled the set is {MOMENT}.
    val publicSources = buildSet {
        if (model.settings.isMemoryInjectionAllowed("group_chat", "MOMENT")) add("MOMENT")
        if (model.settings.isMemoryInjectionAllowed("group_chat", "MOMENT_COMMENT")) add("MOMENT_COMMENT")
    }
    // A timeout, an error or a blank result all end as "无".
    return optionalGroupContext(
        debugRoundId = debugRoundId,
        groupSessionId = groupSessionId,
        turnStartedAtMs = turnStartedAtMs,
        label = "动态评论公开记忆",
        action = "group_public_memory_read",
        timeoutMs = 20000L,
        fallback = "无"
    ) {
        publicMemoryContext(model, requestText, publicSources)
    }.ifBlank {
        "无"
    }
}
