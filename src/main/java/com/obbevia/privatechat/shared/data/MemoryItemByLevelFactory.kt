/*
 * Turns one positional row of 31 loosely typed values into a MemoryItem in two steps. The vararg
 * invoke checks the count, casts each slot by its index and passes the typed values to the
 * named-parameter invoke. That invoke converts storage forms into model forms: Long counts become
 * Int, a Long flag becomes Boolean, and names become enum constants. The object holds no state, so
 * callers only need to supply values in parameter order.
 */
package com.obbevia.privatechat.shared.data

// Builds a MemoryItem from the 31 columns of a memory row; unknown level or source kind fall back to defaults.
internal object MemoryItemByLevelFactory : kotlin.jvm.functions.FunctionN<com.obbevia.privatechat.shared.model.MemoryItem> {
    /**
     * FunctionN reports this as the expected argument count, so it, the size check below and the
     * typed parameter list must all stay at 31 together.
     */
    override val arity: kotlin.Int = 31

    /**
     * Numeric slots are cast to Number and then converted, so an Int or a Long both work. Only
     * slots 11, 13, 15 and 20 may be null; a null or a wrong type in any other slot makes its cast
     * throw.
     */
    override fun invoke(vararg args: kotlin.Any?): com.obbevia.privatechat.shared.model.MemoryItem {
        // The check runs before any indexing, so a short array fails with this message rather than
        // an index error, and a long one is not silently truncated.
        if (args.size != 31) {
            throw IllegalArgumentException("Expected 31 arguments")
        }
        return invoke(
            (args[0] as kotlin.Number).toLong(),
            args[1] as kotlin.String,
            args[2] as kotlin.String,
            args[3] as kotlin.String,
            args[4] as kotlin.String,
            args[5] as kotlin.String,
            args[6] as kotlin.String,
            args[7] as kotlin.String,
            args[8] as kotlin.String,
            args[9] as kotlin.String,
            (args[10] as kotlin.Number).toLong(),
            args[11] as kotlin.String?,
            (args[12] as kotlin.Number).toLong(),
            args[13] as kotlin.String?,
            args[14] as kotlin.String,
            args[15] as kotlin.String?,
            (args[16] as kotlin.Number).toLong(),
            (args[17] as kotlin.Number).toLong(),
            (args[18] as kotlin.Number).toLong(),
            args[19] as kotlin.String,
            args[20] as kotlin.String?,
            args[21] as kotlin.String,
            args[22] as kotlin.String,
            args[23] as kotlin.String,
            args[24] as kotlin.String,
            args[25] as kotlin.String,
            (args[26] as kotlin.Number).toLong(),
            (args[27] as kotlin.Number).toLong(),
            (args[28] as kotlin.Number).toDouble(),
            args[29] as kotlin.String,
            args[30] as kotlin.String,
        )
    }

    /**
     * Three columns change type here. importance and usedCount go through toInt, which keeps only
     * the low 32 bits of values outside the Int range. unmetNeed is true for any nonzero value, so
     * 0 gives false and 1 gives true.
     */
    fun invoke(
        id: kotlin.Long,
        ownerType: kotlin.String,
        ownerId: kotlin.String,
        memoryLevel: kotlin.String,
        memoryType: kotlin.String,
        sourceKind: kotlin.String,
        sourceRefId: kotlin.String,
        sessionId: kotlin.String,
        content: kotlin.String,
        nickname: kotlin.String,
        importance: kotlin.Long,
        privacy: kotlin.String?,
        unmetNeed: kotlin.Long,
        location: kotlin.String?,
        emotionValence: kotlin.String,
        eventTime: kotlin.String?,
        createdAt: kotlin.Long,
        updatedAt: kotlin.Long,
        expiresAt: kotlin.Long,
        status: kotlin.String,
        scheduledTime: kotlin.String?,
        action: kotlin.String,
        careType: kotlin.String,
        topicKey: kotlin.String,
        sourceActor: kotlin.String,
        sourceTarget: kotlin.String,
        lastUsedAt: kotlin.Long,
        usedCount: kotlin.Long,
        confidence: kotlin.Double,
        rawJson: kotlin.String,
        vectorId: kotlin.String,
    ): com.obbevia.privatechat.shared.model.MemoryItem = com.obbevia.privatechat.shared.model.MemoryItem(
        id = id,
        ownerType = ownerType,
        ownerId = ownerId,
        memoryLevel = try {
                // valueOf accepts only the exact, case-sensitive constant name and throws
                // IllegalArgumentException otherwise.
                com.obbevia.privatechat.shared.model.MemoryLevel.valueOf(memoryLevel)
            } catch (_: Exception) {
                // An unmatched stored level, such as a name in the wrong case, reads as L1 instead
                // of failing the whole row.
                com.obbevia.privatechat.shared.model.MemoryLevel.L1
            },
        memoryType = memoryType,
        sourceKind = try {
                com.obbevia.privatechat.shared.model.MemorySourceKind.valueOf(sourceKind)
            } catch (_: Exception) {
                // An unmatched source kind becomes PRIVATE_CHAT, so afterwards it looks the same
                // as a real PRIVATE_CHAT value.
                com.obbevia.privatechat.shared.model.MemorySourceKind.PRIVATE_CHAT
            },
        sourceRefId = sourceRefId,
        sessionId = sessionId,
        content = content,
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
