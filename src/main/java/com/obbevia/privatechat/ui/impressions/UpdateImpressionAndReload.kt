/*
 * Saves edited text for one memory item through the view model, reloads impressions into Compose
 * state, then clears the editing state.
 */
package com.obbevia.privatechat.ui.impressions

import androidx.compose.runtime.MutableState
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.getCurrentImpressions
import com.obbevia.privatechat.viewmodel.updateCurrentImpression

internal suspend fun updateImpressionAndReload(
    viewModel: MainViewModel,
    entry: MemoryItem,
    editContentState: MutableState<String>,
    impressionsState: MutableState<List<MemoryItem>>,
    editingState: MutableState<MemoryItem?>,
) {
    // Text is read once, before suspending, so later edits aren't saved.
    val newText = editContentState.value
    viewModel.updateCurrentImpression(entry, newText)
    val updatedImpressions = viewModel.getCurrentImpressions()
    impressionsState.value = updatedImpressions
    // Cleared last: if the update or reload throws, editing stays set.
    editingState.value = null
}
