package com.obbevia.privatechat.shared.modelgateway

/**
 * The model's description of the image, trimmed; empty when the model answered with no text.
 */
data class VisionAnalyzeResponse(
    val summary: String,
)
