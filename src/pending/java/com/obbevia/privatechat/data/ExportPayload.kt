package com.obbevia.privatechat.data

import com.obbevia.privatechat.shared.model.Diary
import com.obbevia.privatechat.shared.model.Memory
import com.obbevia.privatechat.shared.model.MemoryAnchor
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentLike
import kotlinx.serialization.Serializable

/**
 * Only type is required, so decoding fails without it. Every section is nullable and defaults to
 * null, so a payload carries just the lists its type needs. A missing timestamp on decode takes
 * the current clock time, not the export time.
 */
@Serializable
data class ExportPayload(
    val version: Int = 1,
    val type: String,
    val timestamp: Long = System.currentTimeMillis(),

    val operators: List<OperatorExport>? = null,

    val relationships: List<RelationshipExport>? = null,

    val sessions: List<SessionExport>? = null,
    val session: SessionExport? = null,
    val messages: List<MessageExport>? = null,

    val memories: List<Memory>? = null,
    val anchors: List<MemoryAnchor>? = null,
    val moments: List<Moment>? = null,
    val momentLikes: List<MomentLike>? = null,
    val momentComments: List<MomentComment>? = null,
    val diaries: List<Diary>? = null,
    val memoryItems: List<MemoryItem>? = null,
    val knowledgeBases: List<KnowledgeBaseExport>? = null,
    val knowledgeBaseChunks: List<KnowledgeBaseChunkExport>? = null,
    val operatorKnowledgeBaseAssignments: List<OperatorKnowledgeBaseAssignmentExport>? = null,

    // Settings (optional)
    val settings: Map<String, String>? = null
)
