package com.obbevia.privatechat.shared.modelgateway

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * JsonNull's content is the text "null", so it is checked first to yield an empty string instead.
 */
private fun JsonPrimitive.textOrEmpty(): String = if (this is JsonNull) "" else content
