/*
 * Input for a vision call: the image source and its prompt.
 */
package com.obbevia.privatechat.shared.modelgateway

data class VisionAnalyzeRequest(
    val imageUrlOrBase64: String,
    val prompt: String,
)
