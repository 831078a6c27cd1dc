/*
 * Requests the next progress segment for a dispatch and always releases its segKey from
 * generatingSegments afterward.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.DispatchRecord

internal suspend fun DispatchViewModel.checkActiveDispatchSegment(d: DispatchRecord, segments: Int, segKey: String) {
    try {
        val operatorIds = d.operatorIds.split(",")
        generateDispatchProgressSuspend(d.id, d.taskType, d.budget, operatorIds, segments + 1, d.logChain.take(100), d.logChain)
    } finally {
        // Runs even on failure or cancellation.
        generatingSegments.remove(segKey)
    }
}
