package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode without error.
 */
@Serializable
data class Segment(val type: String = "dialogue", val content: String = "", val speaker: String = "")
