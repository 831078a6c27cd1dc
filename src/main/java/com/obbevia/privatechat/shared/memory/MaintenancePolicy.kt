/*
 * Stateless helpers that count summary rounds beyond the retained ones and decide whether a
 * "failed" state may retry yet.
 */
package com.obbevia.privatechat.shared.memory

object MaintenancePolicy {
    fun eligibleSummaryRounds(total: Int, retained: Int): Int {
        return (total - retained).coerceAtLeast(0)
    }

    fun remainingSummaryRounds(total: Int, retained: Int, processed: Int): Int {
        // For example, total 10, retained 4 and processed 7 gives -1, which is clamped to 0.
        return (total - retained - processed).coerceAtLeast(0)
    }

    fun mayAttempt(state: String, nextRetryAt: Long, now: Long): Boolean {
        return state != "failed" || now >= nextRetryAt
    }
}
