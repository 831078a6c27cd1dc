/*
 * Delegates to ProblemChecker, passing the repository and state holder through unchanged.
 */
package com.obbevia.privatechat.util

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder

/**
 * Runs the backup snapshot timing probe.
 */
internal suspend fun backupSnapshotTimingLane(
    repository: ChatRepository,
    holder: AppStateHolder,
): Any? {
    // The untyped result is returned as-is, and failures propagate to the caller.
    return ProblemChecker.backupSnapshotTimingProbe(repository, holder)
}
