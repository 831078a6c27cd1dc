/*
 * Serializable vision response; output defaults to null when the payload omits it.
 */
package com.obbevia.privatechat.shared.modelgateway

import kotlinx.serialization.Serializable

@Serializable
internal data class NativeVisionResponse(
    val output: NativeVisionOutput? = null,
)
