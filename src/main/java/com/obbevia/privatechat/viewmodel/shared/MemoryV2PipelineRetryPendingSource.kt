/*
 * Processes one queued memory source while holding a lease token, with a child job renewing the
 * lease throughout. The source is checked against its kind's generation setting and its timeline
 * epoch, then extracted and saved per kind. A true result completes the source and bumps the
 * caller's counter, a thrown error schedules a retry, and any other false result skips it.
 */
package com.obbevia.privatechat.viewmodel.shared

import com.obbevia.privatechat.shared.model.MemorySourceItem
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * succeeded is the caller's shared counter, raised once per completed source; token is passed to
 * every repository call that changes this source's state.
 */
internal suspend fun CoroutineScope.retryPendingSource(
    pipeline: MemoryV2Pipeline,
    source: MemorySourceItem,
    token: String,
    succeeded: Ref.IntRef
) {
    // Keeps the lease on this source alive while it is being processed.
    val renewal = launch { pipeline.keepLeaseAlive(source.id, token) }
    try {
        // Kinds without their own setting count as enabled, but the extraction block's else branch
        // then yields false, so they end up skipped.
        val enabled = when (source.sourceKind) {
            MemorySourceKind.PRIVATE_CHAT -> pipeline.settings.privateMemoryGenerationEnabled
            MemorySourceKind.GROUP_CHAT -> pipeline.settings.groupMemoryGenerationEnabled
            MemorySourceKind.DIARY -> pipeline.settings.diaryMemoryGenerationEnabled
            else -> true
        }
        if (!enabled) {
            // Disabled sources are released rather than skipped, with a time one minute ahead and
            // a reason, so they remain queued.
            pipeline.repository.releaseMemorySource(
                source.id, token, System.currentTimeMillis() + 60_000,
                "该来源的记忆生成已关闭"
            )
            DebugLogger.log("MemoryV2", "记忆队列暂停 id=${source.id}: 该来源的记忆生成已关闭")
            return
        }
        // A private chat keys on the session id before ":epoch", e.g. "s1:epoch3" gives "s1", or
        // the whole ref if the marker is absent; other non-group kinds get a blank key, which
        // turns the check below off.
        val epochKey = when (source.sourceKind) {
            MemorySourceKind.PRIVATE_CHAT -> source.sourceRefId.substringBefore(":epoch")
            MemorySourceKind.GROUP_CHAT -> source.ownerId
            else -> ""
        }
        // A source created before the timeline's current epoch is stale: with epoch 5000 and
        // createdAt 4000 it is skipped.
        if (epochKey.isNotBlank() &&
            pipeline.settings.getMemoryTimelineEpoch(epochKey) > source.createdAt
        ) {
            pipeline.repository.skipMemorySource(source.id, token, "来源时间线已失效")
            return
        }
        // Set once a retry has been scheduled, so the source is not skipped as well.
        var booked = false
        runCatching {
            when (source.sourceKind) {
                MemorySourceKind.PRIVATE_CHAT -> {
                    val operator = pipeline.repository.getOperator(source.ownerId) ?: return@runCatching false
                    val sessionId = source.sourceRefId.substringBefore(":epoch")
                    val items = pipeline.extractL1(source.sourceKind, source.contentText, source.ownerType, source.ownerId, source.sourceRefId, sessionId, operator.name)
                    // The epoch is read again because it may have advanced during extraction; a
                    // stale result is dropped unsaved and the source skipped.
                    if (pipeline.settings.getMemoryTimelineEpoch(sessionId) > source.createdAt) return@runCatching false
                    if (items.isNotEmpty()) pipeline.saveMemoryItems(pipeline.withSourceEvidence(items, source.sourceRefId))
                    if (pipeline.settings.privateMemoryPromotionEnabled) {
                        pipeline.maybePromotePrivateMemory(
                            source.ownerId,
                            pipeline.settings.memoryV2PromoteL1Threshold,
                            pipeline.settings.memoryV2PromoteL2Threshold
                        )
                    }
                    true
                }
                MemorySourceKind.GROUP_CHAT -> {
                    val session = pipeline.repository.getSession(source.ownerId) ?: return@runCatching false
                    val items = pipeline.extractGroupL1(source.ownerId, session.operatorName, source.contentText, source.sourceRefId)
                    if (pipeline.settings.getMemoryTimelineEpoch(source.ownerId) > source.createdAt) return@runCatching false
                    if (items.isNotEmpty()) {
                        val saved = pipeline.saveMemoryItems(pipeline.withSourceEvidence(items, source.sourceRefId))
                        // "a, b,,c" yields a, b and c.
                        val memberIds = session.members.split(',').map { it.trim() }.filter { it.isNotBlank() }
                        pipeline.copyGroupMemoriesToMembers(saved, memberIds)
                    }
                    if (pipeline.settings.groupMemoryPromotionEnabled) {
                        pipeline.maybePromoteOwnerMemory(
                            "group",
                            source.ownerId,
                            source.sourceKind,
                            pipeline.settings.memoryV2PromoteL1Threshold,
                            pipeline.settings.memoryV2PromoteL2Threshold
                        )
                    }
                    true
                }
                MemorySourceKind.DIARY -> {
                    val operator = pipeline.repository.getOperator(source.ownerId) ?: return@runCatching false
                    // "diary_42" parses to 42; anything not numeric after the prefix returns
                    // false.
                    val diaryId = source.sourceRefId.removePrefix("diary_").toLongOrNull() ?: return@runCatching false
                    val diary = pipeline.repository.diaries.getDiaryById(diaryId) ?: return@runCatching false
                    if (diary.operatorId != source.ownerId) return@runCatching false
                    pipeline.saveDiaryMemory(operator.id, operator.name, source.sourceRefId, source.contentText, source.createdAt)
                    true
                }
                else -> false
            }
        }.getOrElse {
            // Cancellations other than timeouts propagate so the coroutine stops; a timeout is
            // treated like any other failure and retried.
            if (it is CancellationException && it !is TimeoutCancellationException) throw it
            val message = it.message?.take(160) ?: "未知错误"
            // Marks the failure as handled so the skip below does not also run.
            booked = true
            val action = pipeline.scheduleMemoryRetry(
                source.id, token, source.retryCount, message
            )
            DebugLogger.log("MemoryV2", "记忆队列重试失败 id=${source.id}: $message；$action")
            false
        }.let { ok ->
            if (ok) {
                pipeline.repository.completeMemorySource(source.id, token)
                succeeded.element++
            } else if (!booked) {
                pipeline.repository.skipMemorySource(source.id, token, "来源已删除或类型不支持")
            }
        }
    } finally {
        // Stops lease renewal on every exit path, including the early returns.
        renewal.cancel()
    }
}
