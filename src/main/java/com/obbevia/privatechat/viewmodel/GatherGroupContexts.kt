/*
 * Fetches the three context blocks of a group-chat turn (member private background, group memory,
 * public memory) concurrently and guards each fetch with a shared turn budget and a timeout that
 * fall back to a default string. All fetches read the same turnStartedAtMs reference, so they
 * count against one budget.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

import kotlin.jvm.internal.Ref

import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 三源并发聚合：成员私聊背景 + 群记忆 + 公开记忆。
 */
internal suspend fun CoroutineScope.gatherGroupContexts(
    recalledMembers: List<Operator>,
    model: GroupChatViewModel,
    requestText: String,
    debugRoundId: String,
    groupSessionId: String,
    turnStartedAtMs: Ref.LongRef,
    groupPlotSummary: String,
    groupSummary: String
): Triple<String, String, String> {
    // All three start before any await, so the fetches overlap and the total wait follows the
    // slowest one.
    val memberPrivateDeferred = async {
        memberPrivateMemory(recalledMembers, model, requestText, debugRoundId, groupSessionId, turnStartedAtMs)
    }
    val groupMemoryDeferred = async {
        groupMemory(model, groupSessionId, requestText, groupPlotSummary, groupSummary, debugRoundId, turnStartedAtMs)
    }
    val publicMemoryDeferred = async {
        publicMemory(model, requestText, debugRoundId, groupSessionId, turnStartedAtMs)
    }
    return Triple(memberPrivateDeferred.await(), groupMemoryDeferred.await(), publicMemoryDeferred.await())
}

/**
 * 一段可选的群聊上下文：本轮提示词的时间预算（从 [turnStartedAtMs] 算起）已用完时直接给 [fallback]；
 * 否则最多等 [timeoutMs]（且不超出预算），超时或出错也给 [fallback]。
 */
internal suspend fun optionalGroupContext(
    debugRoundId: String,
    groupSessionId: String,
    turnStartedAtMs: Ref.LongRef,
    label: String,
    action: String,
    timeoutMs: Long,
    fallback: String,
    block: suspend () -> String
): String {
    // The wait is the smaller of this call's timeout and the turn's remaining budget; zero or less
    // skips the block entirely.
    val remaining = minOf(timeoutMs, remainingPromptBudgetMs(turnStartedAtMs, turnStartedAtMs.element))
    val result = try {
        if (remaining <= 0) null else withTimeoutOrNull(remaining) { block() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DebugLogger.diagnostic("GroupChat/ContextFailed", "round=$debugRoundId,group=$groupSessionId,action=$action,error=${e.javaClass.simpleName}")
        null
    }
    if (result == null) DebugLogger.log("GroupChat/Context", "round=$debugRoundId,group=$groupSessionId,$label 未取到，使用默认")
    // A blank but non-null result is returned unchanged; callers handle blanks themselves.
    return result ?: fallback
}
