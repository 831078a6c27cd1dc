/*
 * Starts a problem check by passing its id, Context, ChatRepository, SharedUtils and
 * AppStateHolder to ProblemChecker.runDatabaseLane.
 */
package com.obbevia.privatechat.util

import android.content.Context

import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.viewmodel.shared.AppStateHolder
import com.obbevia.privatechat.viewmodel.shared.SharedUtils

import kotlinx.coroutines.CoroutineScope

internal class ProblemCheckStartStage(
    private val checkId: String,
    private val context: Context,
    private val repository: ChatRepository,
    private val sharedUtils: SharedUtils,
    private val appState: AppStateHolder,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // invoke suspends until runDatabaseLane returns, so a caller that awaits this stage also
        // waits for that lane to finish.
        ProblemChecker.runDatabaseLane(checkId, context, repository, sharedUtils, appState)
    }
}
