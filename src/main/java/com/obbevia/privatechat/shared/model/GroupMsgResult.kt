/*
 * Holds one serializable group message entry; any absent field decodes to an empty string, except
 * type, which defaults to "dialogue".
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupMsgResult(
    val speaker: String = "",
    val message: String = "",
    val type: String = "dialogue",
    val emotion: String = "",
    val speakerId: String = ""
)
