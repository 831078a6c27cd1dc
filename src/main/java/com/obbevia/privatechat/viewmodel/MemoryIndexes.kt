/*
 * Logs memory counts and repairs or rebuilds vector indexes. Snapshots count all items and those
 * from private chat. Recovery and full rebuild both go through indexOrError, which gives null on
 * success or a readable message on failure, so one failing item never stops a batch. Cancellation
 * is rethrown so the caller's scope can stop a run.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException

/** 某一时刻记忆条目的条数：全部，及其中出自私聊的。 */
internal class MemoryCountSnapshot(val total: Int, val privateItems: Int)

/** 数一遍记忆条目，以 [stage] 为名记进诊断日志，供清理前后对照。 */
internal suspend fun MainViewModel.logMemoryStartupSnapshot(stage: String): MemoryCountSnapshot {
    val items = repository.memoryV2.getAllMemoryItems()
    val snapshot = MemoryCountSnapshot(items.size, items.count { it.sourceKind == MemorySourceKind.PRIVATE_CHAT })
    DebugLogger.diagnostic("Memory/StartupSnapshot", "stage=$stage,total=${snapshot.total},private=${snapshot.privateItems}")
    return snapshot
}

/** 为缺少向量的有效记忆条目补建索引，最早的先补，最多 [limit] 条；返回补上的条数。 */
internal suspend fun MainViewModel.recoverMissingMemoryIndexes(limit: Int = 50): Int =
    repository.memoryV2.getActiveMemoryItemsMissingVector(System.currentTimeMillis(), limit).count { indexOrError(it) == null }

/**
 * 按当前向量设置重建全部有效记忆条目的索引（旧向量被替换），每处理一条报告一次进度。
 * 已归档、已过期或没有内容的条目跳过。
 */
suspend fun MainViewModel.rebuildAllMemoryIndexes(onProgress: (done: Int, total: Int) -> Unit): IndexRebuildResult {
    val now = System.currentTimeMillis()
    // Eligible items are active, unexpired and non-empty; everything else is only counted as
    // skipped.
    val (eligible, skipped) = repository.memoryV2.getAllMemoryItems().partition { it.status == "active" && it.expiresAt > now && it.content.isNotEmpty() }
    // Progress is reported after every item, failures included; error messages keep item order.
    val errors = eligible.mapIndexedNotNull { index, item -> indexOrError(item).also { onProgress(index + 1, eligible.size) } }
    // Successes are eligible minus errors: 10 eligible with 2 errors gives 8.
    return IndexRebuildResult(eligible.size, eligible.size - errors.size, errors.size, skipped.size, errors)
}

/** 为一条记忆写入向量；成功时为 null，否则为失败的原因。 */
private suspend fun MainViewModel.indexOrError(item: MemoryItem): String? = try {
    // A null result from indexMemoryItem counts as the vector service being unavailable.
    if (memoryV2Pipeline.indexMemoryItem(item) == null) "记忆 ${item.id}：向量服务不可用" else null
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    DebugLogger.diagnostic("MemoryV2/IndexFailed", "id=${item.id},error=${e.javaClass.simpleName}")
    "记忆 ${item.id}：${e.message ?: e.javaClass.simpleName}"
}
