/*
 * Holds one chat line: its sender, its text, and flags marking assistant or system messages.
 */
package com.obbevia.privatechat.ui.mahjong

data class ChatMsg(
    val sender: String,
    val text: String,
    val isAssistant: Boolean = false,
    val isSystem: Boolean = false
)
