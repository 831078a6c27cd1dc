/*
 * Deletes one memory item through the view model, then reads the impressions back into Compose
 * state; it suspends, so callers need a coroutine.
 */
package com.obbevia.privatechat.ui.impressions

import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.deleteOperatorMemoryItem
import com.obbevia.privatechat.viewmodel.getCurrentImpressions

internal suspend fun deleteImpressionAndReload(
    viewModel: MainViewModel,
    entry: MemoryItem,
    impressionsState: MutableState<List<MemoryItem>>,
) {
    viewModel.deleteOperatorMemoryItem(entry)
    // Reloading instead of dropping entry locally keeps the list equal to what
    // getCurrentImpressions returns.
    val updatedImpressions = viewModel.getCurrentImpressions()
    impressionsState.value = updatedImpressions
}
