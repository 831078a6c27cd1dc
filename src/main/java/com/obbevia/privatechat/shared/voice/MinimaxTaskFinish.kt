/*
 * Serializable message whose only field is an event name, defaulting to task_finish.
 */
package com.obbevia.privatechat.shared.voice

import kotlinx.serialization.Serializable

@Serializable
internal data class MinimaxTaskFinish(
    val event: String = "task_finish",
)
