/*
 * Maps a group speaker's name to a fixed accent colour; any name other than the six listed falls
 * back to the theme primary.
 */
package com.obbevia.privatechat.ui.group

import androidx.compose.ui.graphics.Color

import com.obbevia.privatechat.ui.theme.Primary as primary

/** 群聊发言者颜色映射（未列出的发言者用主色） */
object GroupSenderColor {
    operator fun invoke(name: String): Color = when (name) {
        "夜莺" -> Color(0xFF81D4FA); "银灰" -> Color(0xFFFFD54F)
        "凯尔希" -> Color(0xFF4DB6AC); "能天使" -> Color(0xFFFF7043)
        "阿米娅" -> Color(0xFF5B8DEF); "德克萨斯" -> Color(0xFF607D8B)
        else -> primary
    }
}
