/*
 * Flow collector that, once the initial content has settled, turns each true emission into
 * re-enabling follow-latest mode and clearing the new-messages flag.
 */
package com.obbevia.privatechat.ui.chat.component

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class BottomSettledCollector(
    private val initialContentSettled: MutableState<Boolean>,
    private val followLatest: MutableState<Boolean>,
    private val hasNewMessages: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values and any emission before settling are ignored, and this collector never sets
        // either flag the other way.
        if (value && initialContentSettled.value) {
            followLatest.value = true
            hasNewMessages.value = false
        }
    }
}
