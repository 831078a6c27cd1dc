package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.MomentComment

import kotlinx.coroutines.flow.FlowCollector

/**
     * Publishes each emitted comment list to the view model's comment state.
     */
internal class MomentCommentsCollector(
    private val model: MainViewModel
) : FlowCollector<List<MomentComment>> {
    override suspend fun emit(value: List<MomentComment>) {
        // Each emission replaces the whole list; an empty list clears the shown comments.
        model._comments.value = value
    }
}
