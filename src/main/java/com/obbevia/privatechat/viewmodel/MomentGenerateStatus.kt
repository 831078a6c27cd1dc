/*
 * Holds a generation state: a running flag that defaults to false, plus a message.
 */
package com.obbevia.privatechat.viewmodel

data class MomentGenerateStatus(
    val running: Boolean = false,
    val msg: String = "",
)
