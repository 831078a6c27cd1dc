/*
 * Holds four plain counts describing what a core data repair pass removed or merged.
 */
package com.obbevia.privatechat.shared.data

data class CoreDataRepairResult(
    val removedProbeOperators: Int,
    val removedProbeSessions: Int,
    val mergedPrivateSessions: Int,
    val removedOrphanSessions: Int
)
