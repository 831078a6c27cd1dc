/*
 * Groups emotion, location and activity text into one value-compared data class, each defaulting
 * to empty.
 */
package com.obbevia.privatechat.ui.chat.component

data class ChatStatusDetails(
    val emotion: String = "",
    val location: String = "",
    val activity: String = ""
)
