/*
 * One user-role chat message carrying image and text parts.
 */
package com.obbevia.privatechat.shared.modelgateway

import kotlinx.serialization.Serializable

@Serializable
internal data class VisionChatMessage(
    val role: String = "user",
    val content: List<VisionPart>,
)
