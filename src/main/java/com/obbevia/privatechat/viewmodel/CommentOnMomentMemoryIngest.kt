package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.ReplyTurn
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException

/** 把已持久化的用户朋友圈评论写入 MemoryV2；失败只记录诊断日志，取消照常抛出。 */

internal suspend fun MainViewModel.commentOnMomentMemoryIngest(userComment: MomentComment, persisted: Pair<Long, List<ReplyTurn>>, momentId: Long) {
    try {
        var uc = userComment
        val sourceCommentId = persisted.first
        // The persisted id is used, so the memory entry points at the stored comment.
        uc = uc.copy(id = sourceCommentId)
        memoryV2Pipeline.ingestMomentComment(uc, momentId)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        DebugLogger.diagnostic("Moment/MemoryDeferredFailure", "type=${e.javaClass.simpleName}")
    }
}
