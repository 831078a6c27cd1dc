/*
 * Runs one index pass for a knowledge base and hands its result to onComplete. If indexing throws
 * anything but cancellation, the status is set to "failed" and a one-failure result is reported
 * instead.
 */
package com.obbevia.privatechat.shared.knowledge

import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository

import java.util.concurrent.CancellationException

suspend fun KnowledgeBaseIndexService.runIndexTask(
    knowledgeBaseId: String,
    onProgress: (Int, Int) -> Unit,
    onComplete: (KnowledgeBaseIndexResult) -> Unit,
) {
    val result = try {
        indexBook(knowledgeBaseId, onProgress)
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failed
        // index, and onComplete is not called.
        throw error
    } catch (error: Throwable) {
        try {
            repository.updateIndexStatus(knowledgeBaseId, "failed")
        } catch (_: Throwable) {
            // 状态保存失败时不能遮蔽原始索引错误。
        }
        // The whole task counts as a single failed item with total 0.
        KnowledgeBaseIndexResult(
            knowledgeBaseId = knowledgeBaseId,
            total = 0,
            succeeded = 0,
            failed = 1,
            errors = listOf(error.message ?: "索引任务失败"),
        )
    }
    onComplete(result)
}
