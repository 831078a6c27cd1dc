package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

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
    // The three reads run concurrently and share turnStartedAtMs. Total wait follows the slowest
    // read, not the sum of all three.
    val memberPrivateDeferred = async {
        memberPrivateMemory(recalledMembers, model, requestText, debugRoundId, groupSessionId, turnStartedAtMs)
    }
    val groupMemoryDeferred = async {
        groupMemory(model, groupSessionId, requestText, groupPlotSummary, groupSummary, debugRoundId, turnStartedAtMs)
    }
    val publicMemoryDeferred = async {
        publicMemory(model, requestText, debugRoundId, groupSessionId, turnStartedAtMs)
    }
    // Await order fixes the Triple order: member private, group, public.
    return Triple(memberPrivateDeferred.await(), groupMemoryDeferred.await(), publicMemoryDeferred.await())
}
