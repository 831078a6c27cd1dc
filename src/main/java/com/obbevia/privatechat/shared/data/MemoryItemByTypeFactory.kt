/*
 * Converts an untyped 31-slot row into a MemoryItem. The vararg entry point enforces the slot
 * count and casts each position to the type of the corresponding parameter. It then delegates to
 * the typed invoke, which adapts storage encodings to the model: enum names with fallback
 * constants, Long counters narrowed to Int and a numeric flag read as a Boolean. No state is kept,
 * so calls are independent.
 */
package com.obbevia.privatechat.shared.data

// Builds a MemoryItem from the 31 columns of a memory row; unknown level or source kind fall back to defaults.
internal object MemoryItemByTypeFactory : kotlin.jvm.functions.FunctionN<com.obbevia.privatechat.shared.model.MemoryItem> {
    /**
     * Callers through FunctionN read this count. Changing it without also changing the size check
     * and the parameter list breaks the mapping.
     */
    override val arity: kotlin.Int = 31

    /**
     * Casting through Number accepts any numeric boxed type for slots 0, 10, 12, 16 to 18, and 26
     * to 28. A null there, or in any non-nullable String slot, makes the cast throw.
     */
    override fun invoke(vararg args: kotlin.Any?): com.obbevia.privatechat.shared.model.MemoryItem {
        // Guards every index read below; 30 or 32 values are both refused.
        if (args.size != 31) {
            throw IllegalArgumentException("Expected 31 arguments")
        }
        // Positions are fixed: moving a column means reordering both these casts and the typed
        // parameters to match.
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
     * The model gets importance and usedCount as Int via toInt, which silently wraps Long values
     * beyond the Int range. unmetNeed becomes true for any nonzero value, so -1 also counts as
     * true.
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
                // valueOf throws for any text that is not exactly a MemoryLevel constant name.
                com.obbevia.privatechat.shared.model.MemoryLevel.valueOf(memoryLevel)
            } catch (_: Exception) {
                // A rejected level falls back to L1 instead of propagating the exception.
                com.obbevia.privatechat.shared.model.MemoryLevel.L1
            },
        memoryType = memoryType,
        sourceKind = try {
                // The source-kind name is resolved with the same exact match, against
                // MemorySourceKind.
                com.obbevia.privatechat.shared.model.MemorySourceKind.valueOf(sourceKind)
            } catch (_: Exception) {
                // A rejected source kind falls back to PRIVATE_CHAT, keeping the row readable.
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
