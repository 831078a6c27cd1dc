/*
 * Suspends until the deferred prompt build completes, returning its messages or rethrowing its
 * failure.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage

import kotlinx.coroutines.Deferred

private suspend fun awaitApiMessages(
        promptBuildJob: Deferred<List<AiMessage>>
    ): List<AiMessage> {
    return promptBuildJob.await()
}
