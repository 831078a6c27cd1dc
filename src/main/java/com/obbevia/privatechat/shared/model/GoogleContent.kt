package com.obbevia.privatechat.shared.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One turn of a Google generateContent body or reply: "user" or "model", with its text parts. The
 * system instruction has no role, so a null role is left out of the payload.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class GoogleContent(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val role: String? = null,
    val parts: List<GooglePart> = emptyList()
)
