/*
 * Refills the chat input and the pending image from the draft of a failed question, which the view
 * model looks up by id.
 */
package com.obbevia.privatechat.ui.support

import androidx.compose.runtime.MutableState

import com.obbevia.privatechat.viewmodel.AiSupportViewModel

internal class AiSupportRestoreDraftAction(
    val viewModel: AiSupportViewModel,
    val input: MutableState<String>,
    val pendingImageUri: MutableState<String>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        // If the view model returns null for this id, both states stay unchanged.
        this.viewModel.failedQuestionDraft(id)?.let { (question, imageUri) ->
            input.value = question
            pendingImageUri.value = imageUri
        }
    }
}
