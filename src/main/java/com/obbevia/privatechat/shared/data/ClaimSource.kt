package com.obbevia.privatechat.shared.data

import kotlin.random.Random

    /**
     * Claims one queued source for this caller until now + leaseMs. Returns the claim token, or
     * null when another claimer holds the row.
     */
    internal suspend fun MemoryV2Repository.claimSource(
        now: Long,
        leaseMs: Long,
        id: Long,
    ): String? {
        // Pairing the clock with a random long gives each call its own token, so a rival claimer's
        // token will not match.
        val token = "memory-$now-${Random.nextLong()}"
        db.memorySourceQueueQueries.claimMemorySourceById(
            leaseUntil = now + leaseMs,
            claimToken = token,
            id = id,
            nextRetryAt = now,
        )
        // The claim only succeeded if the stored token is the one just written.
        return db.memorySourceQueueQueries.getMemorySourceClaimToken(id).executeAsOneOrNull()
            ?.takeIf { it == token }
    }
