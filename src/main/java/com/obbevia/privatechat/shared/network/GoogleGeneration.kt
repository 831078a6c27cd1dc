package com.obbevia.privatechat.shared.network

import com.obbevia.privatechat.shared.model.AiMessage
import com.obbevia.privatechat.shared.model.ChatCompletionRequest
import com.obbevia.privatechat.shared.model.GoogleContent
import com.obbevia.privatechat.shared.model.GoogleGenerationConfig
import com.obbevia.privatechat.shared.model.GoogleGenerationRequest
import com.obbevia.privatechat.shared.model.GoogleGenerationResponse
import com.obbevia.privatechat.shared.model.GooglePart
import com.obbevia.privatechat.shared.model.NonStreamChoice
import com.obbevia.privatechat.shared.model.NonStreamResponse
import com.obbevia.privatechat.shared.model.Usage

/**
 * The chat request as the body Google's generateContent takes: system messages become the system
 * instruction, assistant turns the "model" role, temperature and max_tokens the generation config.
 */
internal fun ChatCompletionRequest.toGoogleRequest(): GoogleGenerationRequest {
    val (system, turns) = messages.partition { it.role == "system" }
    return GoogleGenerationRequest(
        contents = turns.map { GoogleContent(if (it.role == "assistant") "model" else "user", listOf(GooglePart(it.content))) },
        systemInstruction = system.takeIf { it.isNotEmpty() }?.let { GoogleContent(parts = it.map { m -> GooglePart(m.content) }) },
        generationConfig = GoogleGenerationConfig(temperature, max_tokens)
    )
}

/** Google's reply in the chat-completions shape the callers read: each candidate's text parts joined. */
internal fun GoogleGenerationResponse.toNonStreamResponse() = NonStreamResponse(
    choices = candidates?.map { candidate ->
        NonStreamChoice(AiMessage("assistant", candidate.content?.parts.orEmpty().joinToString("") { it.text }), candidate.finishReason)
    },
    usage = usageMetadata?.let { Usage(it.promptTokenCount, it.candidatesTokenCount, it.totalTokenCount) }
)
