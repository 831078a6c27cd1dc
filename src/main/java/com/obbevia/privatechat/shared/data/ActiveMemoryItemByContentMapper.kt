/*
 * Builds a MemoryItem from 31 positional values. The vararg invoke checks the count, casts each
 * slot by position and passes them to the typed invoke. The typed invoke parses the enum strings
 * with fallbacks and narrows the numeric flags and counts. The object keeps no fields.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.MemorySourceKind
import kotlin.jvm.functions.FunctionN

/**
 * As a FunctionN, this object can be passed wherever a 31-argument function returning MemoryItem
 * is expected.
 */
internal object ActiveMemoryItemByContentMapper : FunctionN<MemoryItem> {
    /**
     * Must equal both the slots read below and the typed invoke's parameter count.
     */
    override val arity: Int
        get() = 31

    /**
     * Slot order is the contract. Two String slots swapped by the caller still pass every cast but
     * fill the wrong fields. Numeric slots go through Number, so Int and Long are both accepted.
     */
    override fun invoke(vararg args: Any?): MemoryItem {
        // A list of 30 values fails here with IllegalArgumentException before any cast runs.
        require(args.size == 31) { "Expected 31 arguments" }
        return invoke(
            (args[0] as Number).toLong(),
            args[1] as String,
            args[2] as String,
            args[3] as String,
            args[4] as String,
            args[5] as String,
            args[6] as String,
            args[7] as String,
            args[8] as String,
            args[9] as String,
            (args[10] as Number).toLong(),
            args[11] as String?,
            (args[12] as Number).toLong(),
            args[13] as String?,
            args[14] as String,
            args[15] as String?,
            (args[16] as Number).toLong(),
            (args[17] as Number).toLong(),
            (args[18] as Number).toLong(),
            args[19] as String,
            args[20] as String?,
            args[21] as String,
            args[22] as String,
            args[23] as String,
            args[24] as String,
            args[25] as String,
            (args[26] as Number).toLong(),
            (args[27] as Number).toLong(),
            (args[28] as Number).toDouble(),
            args[29] as String,
            args[30] as String
        )
    }

    /**
     * valueOf throws on an unknown level name, which falls back to L1; an unknown source kind
     * falls back to PRIVATE_CHAT. unmetNeed is true for any nonzero value, so 0 gives false and 1
     * or -1 gives true. importance and usedCount are cut with toInt, so 4294967297 becomes 1.
     */
    fun invoke(
        id: Long,
        ownerType_: String,
        ownerId_: String,
        memoryLevel: String,
        memoryType: String,
        sourceKind: String,
        sourceRefId: String,
        sessionId: String,
        content_: String,
        nickname: String,
        importance: Long,
        privacy: String?,
        unmetNeed: Long,
        location: String?,
        emotionValence: String,
        eventTime: String?,
        createdAt: Long,
        updatedAt: Long,
        expiresAt: Long,
        status: String,
        scheduledTime: String?,
        action: String,
        careType: String,
        topicKey: String,
        sourceActor: String,
        sourceTarget: String,
        lastUsedAt: Long,
        usedCount: Long,
        confidence: Double,
        rawJson: String,
        vectorId: String
    ): MemoryItem = MemoryItem(
                id = id,
                ownerType = ownerType_,
                ownerId = ownerId_,
                memoryLevel = try { MemoryLevel.valueOf(memoryLevel) } catch (e: Exception) { MemoryLevel.L1 },
                memoryType = memoryType,
                sourceKind = try { MemorySourceKind.valueOf(sourceKind) } catch (e: Exception) { MemorySourceKind.PRIVATE_CHAT },
                sourceRefId = sourceRefId,
                sessionId = sessionId,
                content = content_,
                nickname = nickname,
                importance = importance.toInt(),
                privacy = privacy,
                unmetNeed = unmetNeed != 0L,
                location = location,
                emotionValence = emotionValence,
                eventTime = eventTime,
                createdAt = createdAt,
                updatedAt = updatedAt,
                expiresAt = expiresAt,
                status = status,
                scheduledTime = scheduledTime,
                action = action,
                careType = careType,
                topicKey = topicKey,
                sourceActor = sourceActor,
                sourceTarget = sourceTarget,
                lastUsedAt = lastUsedAt,
                usedCount = usedCount.toInt(),
                confidence = confidence,
                rawJson = rawJson,
                vectorId = vectorId,
            )
}
