/*
 * Holds resolved vision settings. configured needs a non-blank endpoint, key and model, but
 * ignores provider.
 */
package com.obbevia.privatechat.shared.modelgateway

data class VisionConfiguration(
    val provider: String,
    val endpoint: String,
    val apiKey: String,
    val model: String
) {
    val configured: Boolean
        get() = endpoint.isNotBlank() && apiKey.isNotBlank() && model.isNotBlank()
}
