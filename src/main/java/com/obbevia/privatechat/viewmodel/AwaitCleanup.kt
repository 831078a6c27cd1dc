/*
 * Suspends until the cleanup job finishes, then returns true.
 */
package com.obbevia.privatechat.viewmodel

import kotlinx.coroutines.Job

private class AwaitCleanup(
    private val cleanup: Job
) {
    suspend operator fun invoke(): Boolean {
        cleanup.join()
        return true
    }
}
