/*
 * Defines the serializable shape of a backup payload and the conversions between chat entities and
 * their backup forms. ExportPayload carries a format version, a type string and a creation time,
 * then one nullable section per kind of data; each section defaults to null, so a payload holds
 * only the sections that are set, and a missing section decodes as null. Sessions and messages
 * pass through SessionExport and MessageExport, which copy every field in both directions. The
 * other models are embedded as they are.
 */
package com.obbevia.privatechat.data

import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Diary
import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.shared.model.Memory
import com.obbevia.privatechat.shared.model.MemoryAnchor
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.MomentComment
import com.obbevia.privatechat.shared.model.MomentLike
import kotlinx.serialization.Serializable

/**
 * Both defaults are applied on construction and also when decoding input that lacks the key. A
 * payload without timestamp therefore gets the time it was decoded, and one without version reads
 * as 1. Both sessions and session exist and are independent, so either, both or neither may be
 * filled.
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

/** 会话在备份里的形式，与 [ChatSession] 逐项对应。 */
@Serializable
data class SessionExport(
    val id: String,
    val operatorId: String,
    val operatorName: String,
    val lastMessage: String = "",
    val lastTime: Long = 0L,
    val mode: String = "online",
    val isPinned: Boolean = false,
    val unreadCount: Int = 0,
    val members: String = "",
    val rules: String = "",
    val avatarUri: String = "",
    val mutedMembers: String = ""
) {
    /**
     * Arguments are passed by position, so this order must match ChatSession's constructor.
     * Several neighbouring parameters are Strings, and a reorder in either class would swap values
     * without a compile error.
     */
    fun toEntity() = ChatSession(id, operatorId, operatorName, lastMessage, lastTime, mode, isPinned, unreadCount, members, rules, avatarUri, mutedMembers)
}

/**
 * Inverse of toEntity with the same positional order, so a session converted out and back keeps
 * every field.
 */
fun ChatSession.toExport() = SessionExport(id, operatorId, operatorName, lastMessage, lastTime, mode, isPinned, unreadCount, members, rules, avatarUri, mutedMembers)

/** 消息在备份里的形式，与 [ChatMessage] 逐项对应，id 保留以便恢复后引用不变。 */
@Serializable
data class MessageExport(
    val id: Long,
    val sessionId: String,
    val senderId: String = "",
    val senderName: String,
    val content: String,
    val type: String = "text",
    val mode: String = "online",
    val emotion: String = "",
    val activity: String = "",
    val location: String = "",
    val narration: String = "",
    val segmentGroup: String = "",
    val intimacyChange: Int = 0,
    val timestamp: Long = 0L,
    val isMe: Boolean = false
) {
    // The positional order must track ChatMessage's constructor. Input lacking fields such as
    // emotion or narration still decodes, using the empty or zero defaults declared above.
    fun toEntity() = ChatMessage(
        id, sessionId, senderId, senderName, content, type, mode, emotion, activity, location, narration, segmentGroup, intimacyChange, timestamp, isMe
    )
}

/**
 * Mirrors toEntity field for field, so the message id survives a round trip unchanged.
 */
fun ChatMessage.toExport() = MessageExport(
    id, sessionId, senderId, senderName, content, type, mode, emotion, activity, location, narration, segmentGroup, intimacyChange, timestamp, isMe
)

/** 知识库在备份里的形式，与 [KnowledgeBase] 逐项对应。 */
@Serializable
data class KnowledgeBaseExport(
    val id: String,
    val name: String,
    val rawContent: String = "",
    val sourceFileName: String = "",
    val sourceFormat: String = "",
    val sourceType: String = "user",
    val chunkingMode: String = "smart",
    val indexStatus: String = "pending",
    val indexedEmbeddingSignature: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)

/** 知识库的一个分块；向量不进备份，恢复后重建索引。 */
@Serializable
data class KnowledgeBaseChunkExport(
    val id: String,
    val knowledgeBaseId: String,
    val ordinal: Int,
    val sourceHeading: String = "",
    val content: String,
    val userKeywords: String = "",
    val enabled: Boolean = true,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
