/*
 * Pairs a group member's operator with a mute flag, unmuted by default.
 */
package com.obbevia.privatechat.ui.group

import com.obbevia.privatechat.shared.model.Operator

data class MemberState(
    val op: Operator,
    val muted: Boolean = false,
)
