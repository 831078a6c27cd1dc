package com.obbevia.privatechat.shared.modelgateway

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One content part of a chat-completions message: type "text" carries [text], type "image_url"
 * carries [image_url]; the field a part does not use is left out of the JSON.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class VisionPart(
    val type: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val text: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val image_url: VisionImageUrl? = null,
)

/** An http(s) image URL or a data URL with the base64 image. */
@Serializable
internal data class VisionImageUrl(val url: String)
