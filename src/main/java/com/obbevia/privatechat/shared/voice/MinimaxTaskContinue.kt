/*
 * Serializable message that carries text, tagged by default with the event name task_continue.
 */
package com.obbevia.privatechat.shared.voice

import kotlinx.serialization.Serializable

@Serializable
internal data class MinimaxTaskContinue(
    val event: String = "task_continue",
    val text: String,
)
