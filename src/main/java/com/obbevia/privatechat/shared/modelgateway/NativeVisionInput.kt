package com.obbevia.privatechat.shared.modelgateway

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The pieces of DashScope's native multimodal body: a part carries either an image or a text, and
 * the reply comes back as a message of the same parts.
 */
@Serializable
internal data class NativeVisionInput(val messages: List<NativeVisionMessage>)

@Serializable
internal data class NativeVisionMessage(
    val role: String = "user",
    val content: List<NativeVisionPart> = emptyList(),
)

@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class NativeVisionPart(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val image: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val text: String? = null,
)

/** A null enable_thinking is left out, as in VisionChatRequest. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class NativeVisionParameters(
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val enable_thinking: Boolean? = null,
)

@Serializable
internal data class NativeVisionOutput(val choices: List<NativeVisionChoice> = emptyList())

@Serializable
internal data class NativeVisionChoice(val message: NativeVisionMessage)
