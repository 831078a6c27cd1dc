/*
 * Serializable value pairing a name with an emotion string.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * Default values let decoding succeed when either field is absent.
 */
@Serializable
data class DispatchOperatorState(
    val name: String = "",
    val emotion: String = "",
)
