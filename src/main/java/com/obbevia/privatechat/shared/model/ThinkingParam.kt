package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * The request's "thinking" object: type is "enabled" or "disabled".
 */
@Serializable
data class ThinkingParam(val type: String)
