/*
 * Wraps one required type string; decoding without a type key fails.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ResponseFormat(val type: String)
