package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Moment

private suspend fun MainViewModel.ingestMomentIfEnabled(moment: Moment, momentId: Long) {
    // Both memory flags must be on, or the moment is not ingested.
    if (settings.memoryV2Enabled && settings.momentMemoryGenerationEnabled) {
        memoryV2Pipeline.ingestMoment(moment.copy(id = momentId))
    }
}
