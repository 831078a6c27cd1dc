/*
 * Suspends until the restart cleanup job finishes, then always reports true.
 */
package com.obbevia.privatechat.viewmodel

import kotlinx.coroutines.Job

internal suspend fun awaitRestartCleanup(restartCleanup: Job): Boolean {
    restartCleanup.join()
    return true
}
