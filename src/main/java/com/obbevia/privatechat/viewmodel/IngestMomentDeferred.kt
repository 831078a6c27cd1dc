/*
 * Hands a moment to the memory pipeline under the given id, logging only the exception type on
 * failure while cancellation still propagates.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.util.DebugLogger
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.ingestMomentDeferred(moment: Moment, momentId: Long) {
    try {
        memoryV2Pipeline.ingestMoment(moment.copy(id = momentId))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        DebugLogger.diagnostic("Moment/MemoryDeferredFailure", "type=${e.javaClass.simpleName}")
    }
}
