/*
 * Compose disposable-effect result that, on disposal, clears the view model's selection only when
 * the current session belongs to the given operator.
 */
package com.obbevia.privatechat.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.viewmodel.MainViewModel
import com.obbevia.privatechat.viewmodel.clearSelection

class ClearSelectionOnDispose(
    private val viewModel: MainViewModel,
    private val op: Operator
) : DisposableEffectResult {
    override fun dispose() {
        val session: ChatSession? = viewModel.currentSession.value
        // A null session compares unequal to the id, so nothing is cleared.
        if (session?.operatorId == op.id) {
            viewModel.clearSelection()
        }
    }
}
