/*
 * Produces the group's memory context for a reply turn, or "无" when injection is not allowed or
 * the result is blank. groupMemory wraps the arguments in a GroupMemoryReadAction and invokes it.
 * The action picks a query and reads the session restart time. It then hands a
 * GroupMemoryContextAction to optionalGroupContext, with a 20000 ms timeout and "无" as the
 * fallback.
 */
package com.obbevia.privatechat.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

private class GroupMemoryReadAction(
    private val viewModel: GroupChatViewModel,
    private val groupSessionId: String,
    private val requestText: String,
    private val groupPlotSummary: String,
    private val groupSummary: String,
    private val debugRoundId: String,
    private val turnStartedAtMs: Ref.LongRef
) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        // The check runs before any settings or pipeline reads, so a disallowed session costs
        // nothing further.
        if (!viewModel.settings.isMemoryInjectionAllowed("group_chat", "GROUP_CHAT")) return "无"
        val memoryRestartAt = viewModel.settings.getSessionRestartAt(groupSessionId)
        // The query falls back in order: request text, plot summary, group summary, then the fixed
        // phrase. For example, a blank request and plot summary with group summary "A" yields "A".
        val memoryQuery = if (requestText.isNotBlank()) requestText
            else groupPlotSummary.ifBlank { groupSummary.ifBlank { "最近群聊进展" } }
        // The trailing ifBlank also maps a blank pipeline result to "无", so callers never receive
        // an empty string.
        return optionalGroupContext(
            debugRoundId = debugRoundId,
            groupSessionId = groupSessionId,
            turnStartedAtMs = turnStartedAtMs,
            label = "群聊向量记忆",
            action = "group_memory_read",
            timeoutMs = 20000L,
            fallback = "无",
            block = GroupMemoryContextAction(viewModel, groupSessionId, memoryQuery, memoryRestartAt)::invoke
        ).ifBlank { "无" }
    }
}

/** 群聊向量记忆；读不到或超时时为"无"。 */
internal suspend fun CoroutineScope.groupMemory(
    model: GroupChatViewModel,
    groupSessionId: String,
    requestText: String,
    groupPlotSummary: String,
    groupSummary: String,
    debugRoundId: String,
    turnStartedAtMs: Ref.LongRef
): String = GroupMemoryReadAction(model, groupSessionId, requestText, groupPlotSummary, groupSummary, debugRoundId, turnStartedAtMs)(this)
