package com.obbevia.privatechat.shared.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental API. The two NEVER-marked fields
 * are always dropped at their default, while other defaults follow the Json instance's
 * encodeDefaults setting.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ChatCompletionRequest(
    val model: String = "deepseek-v4-flash",
    val messages: List<AiMessage>,
    val stream: Boolean = false,
    val temperature: Double = 0.95,
    val max_tokens: Int? = null,
    // JSON mode: forces the model to emit a valid JSON object.
    val response_format: ResponseFormat? = null,
    // Thinking mode parameter; left out of the payload when null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val thinking: ThinkingParam? = null,
    // Reasoning toggle sent as a plain boolean, separate from [thinking];
    // left out of the payload when null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val enable_thinking: Boolean? = null
)
