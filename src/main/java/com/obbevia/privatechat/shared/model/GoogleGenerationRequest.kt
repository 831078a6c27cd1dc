/*
 * Models a JSON request body with a list of contents, an optional system instruction and optional
 * config; the instruction is serialized under the key system_instruction.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleGenerationRequest(
    val contents: List<GoogleContent>,
    @SerialName("system_instruction")
    val systemInstruction: GoogleContent? = null,
    val generationConfig: GoogleGenerationConfig? = null
)
