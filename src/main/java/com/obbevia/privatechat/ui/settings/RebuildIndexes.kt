/*
 * Runs the view model's memory index rebuild and returns its result. Each done/total callback is
 * forwarded to updateIndexProgress, stamped with the caller's run generation, so updates from a
 * superseded run are dropped.
 */
package com.obbevia.privatechat.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obbevia.privatechat.viewmodel.IndexRebuildResult
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.rebuildAllMemoryIndexes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun rebuildIndexes(
    mainViewModel: MainViewModel,
    scope: CoroutineScope,
    progressGeneration: Int,
    restoreProgressGeneration: MutableIntState,
    progressDialog: MutableState<String?>,
    progressNumbers: MutableState<Pair<Int, Int>?>
): IndexRebuildResult {
    return mainViewModel.rebuildAllMemoryIndexes { done, total ->
        scope.launch(Dispatchers.Main.immediate) {
            updateIndexProgress(
                progressGeneration = progressGeneration,
                done = done,
                total = total,
                restoreProgressGeneration = restoreProgressGeneration,
                progressDialog = progressDialog,
                progressNumbers = progressNumbers
            )
        }
    }
}
