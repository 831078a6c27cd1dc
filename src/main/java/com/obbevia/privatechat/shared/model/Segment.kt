package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode without error. A recalled segment stays in the
 * list, so later segments keep their index, but is no longer shown.
 */
@Serializable
data class Segment(val type: String = "dialogue", val content: String = "", val speaker: String = "", val recalled: Boolean = false)
