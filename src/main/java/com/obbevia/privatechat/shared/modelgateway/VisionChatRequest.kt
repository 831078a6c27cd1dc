/*
 * Defines the JSON body for a vision chat call: the model, the messages, a stream flag that
 * defaults to false, and optional thinking controls.
 */
package com.obbevia.privatechat.shared.modelgateway

import com.obbevia.privatechat.shared.model.ThinkingParam
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault NEVER leaves both thinking fields out of the JSON while they are null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class VisionChatRequest(
    val model: String,
    val messages: List<VisionChatMessage>,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val thinking: ThinkingParam? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val enable_thinking: Boolean? = null,
    val stream: Boolean = false,
)
