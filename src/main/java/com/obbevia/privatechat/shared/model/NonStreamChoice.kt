package com.obbevia.privatechat.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 非流式响应的 choice */
@Serializable
data class NonStreamChoice(
    val message: AiMessage? = null,
    @SerialName("finish_reason") val finishReason: String? = null
)
