/*
 * Feeds an already saved user comment into the MemoryV2 pipeline, using the stored id. Ingest
 * errors are swallowed after a diagnostic log.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException

/** 把已持久化的用户朋友圈评论写入 MemoryV2；失败只记录诊断日志，取消照常抛出。 */

internal suspend fun MainViewModel.commentOnMomentMemoryIngest(userComment: MomentComment, persisted: Pair<Long, List<ReplyTurn>>, momentId: Long) {
    try {
        // persisted.first is used as the comment id, while persisted.second is ignored here.
        memoryV2Pipeline.ingestMomentComment(userComment.copy(id = persisted.first), momentId)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        DebugLogger.diagnostic("Moment/MemoryDeferredFailure", "type=${e.javaClass.simpleName}")
    }
}
