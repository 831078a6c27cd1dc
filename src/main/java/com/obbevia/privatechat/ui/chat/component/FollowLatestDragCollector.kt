/*
 * Flow collector over interaction events that switches follow-latest mode off as soon as a drag
 * begins.
 */
package com.obbevia.privatechat.ui.chat.component

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class FollowLatestDragCollector(
    private val followLatest: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only drag starts count; stops, cancels and other interactions leave the flag alone, and
        // this collector never turns it back on.
        if (value is DragInteraction.Start) {
            followLatest.value = false
        }
    }
}
