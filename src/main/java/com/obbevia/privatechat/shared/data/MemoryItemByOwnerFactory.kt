/*
 * Maps a 31-value row onto a MemoryItem. The generic invoke validates the count and casts every
 * slot to the type of the matching parameter of the typed invoke. The typed invoke then resolves
 * the level and source-kind names to enums with fallbacks, narrows two counters to Int and turns
 * one numeric flag into a Boolean. The object keeps no state between calls.
 */
package com.obbevia.privatechat.shared.data

// Builds a MemoryItem from the 31 columns of a memory row; unknown level or source kind fall back to defaults.
internal object MemoryItemByOwnerFactory : kotlin.jvm.functions.FunctionN<com.obbevia.privatechat.shared.model.MemoryItem> {
    /**
     * The size check and the typed invoke's parameter count must always agree with this value.
     */
    override val arity: kotlin.Int = 31

    /**
     * Slots 11 (privacy), 13 (location), 15 (eventTime) and 20 (scheduledTime) are the only ones
     * cast to nullable String. Every other slot must hold a non-null value of the expected kind,
     * or its cast throws.
     */
    override fun invoke(vararg args: kotlin.Any?): com.obbevia.privatechat.shared.model.MemoryItem {
        // A wrong count is rejected here, before any slot is read.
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
     * importance and usedCount are narrowed with toInt, so 3L becomes 3, while a value above
     * Int.MAX_VALUE wraps to a different number. unmetNeed keeps only whether the Long is nonzero:
     * both 1 and 5 become true.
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
                // The level name is matched exactly and case-sensitively against MemoryLevel's
                // constant names.
                com.obbevia.privatechat.shared.model.MemoryLevel.valueOf(memoryLevel)
            } catch (_: Exception) {
                // Any name that valueOf rejects becomes L1, so one bad level never stops the row
                // from loading.
                com.obbevia.privatechat.shared.model.MemoryLevel.L1
            },
        memoryType = memoryType,
        sourceKind = try {
                // The same exact-name match applies to MemorySourceKind.
                com.obbevia.privatechat.shared.model.MemorySourceKind.valueOf(sourceKind)
            } catch (_: Exception) {
                // Unrecognised source kinds are stored as PRIVATE_CHAT, which hides the original
                // stored text from the model.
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
