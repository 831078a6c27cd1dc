/*
 * Serializable request body pairing a model name with vision input and parameters.
 */
package com.obbevia.privatechat.shared.modelgateway

import kotlinx.serialization.Serializable

@Serializable
internal data class NativeVisionRequest(
    val model: String,
    val input: NativeVisionInput,
    val parameters: NativeVisionParameters,
)
