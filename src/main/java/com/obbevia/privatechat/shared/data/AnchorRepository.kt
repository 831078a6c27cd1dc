/*
 * Writes memory anchors and trims them per operator, running each query through io.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.db.RhodesDatabase
import com.obbevia.privatechat.shared.model.MemoryAnchor

/**
 * 记忆锚点的写入与数量上限。
 */
class AnchorRepository internal constructor(private val db: RhodesDatabase) {
    /** 新增一个锚点，id 由库分配。 */
    suspend fun saveAnchor(anchor: MemoryAnchor) = io {
        // The private flag is stored as 1 or 0.
        with(anchor) {
            // Thirteen values are passed by position, so their order must match insertAnchor's
            // parameter order.
            db.memoryAnchorsQueries.insertAnchor(
                sessionId, operatorId, type, content, if (isPrivate) 1L else 0L, createdAt, expiresAt, source,
                sourceName, sourceActor, sourceTarget, importance, knownFrom
            )
        }
    }

    /** 只保留该干员最新的 keep 个锚点。 */
    suspend fun enforceAnchorRetain(operatorId: String, keep: Int) =
        io { db.memoryAnchorsQueries.deleteAnchorsBeyond(operatorId, operatorId, keep.toLong()) }
}
