package com.obbevia.privatechat.shared.data

/**
 * 以 [token] 领取朋友圈回复轮次，租约到 [leaseUntil]；轮次未到下次尝试时间、已结束或别处的租约未过期时领不到，返回 false。
 */
internal suspend fun MomentRepository.claimReplyTurn(turnId: String, token: String, now: Long, leaseUntil: Long): Boolean = io {
    db.transactionWithResult {
        db.replyTurnsQueries.claimReplyTurn(token, leaseUntil, now, turnId, now, now)
        db.replyTurnsQueries.isReplyTurnOwned(turnId, token).executeAsOne()
    }
}

/** 本次没能完成：交还租约，轮次回到 pending，[nextAttemptAt] 起可再领取。 */
internal suspend fun MomentRepository.releaseReplyTurn(turnId: String, token: String, nextAttemptAt: Long, error: String) = io {
    db.replyTurnsQueries.releaseReplyTurn(nextAttemptAt, System.currentTimeMillis(), error, turnId, token)
}

/** 交还租约并记为 failed，不再自动重试。 */
internal suspend fun MomentRepository.failReplyTurn(turnId: String, token: String, error: String) = io {
    db.replyTurnsQueries.failReplyTurn(System.currentTimeMillis(), error, turnId, token)
}
