package com.obbevia.privatechat.ui.stats

import androidx.compose.ui.graphics.Color

/**
 * One category's share of the token count. [keys] holds the event keys that
 * folded into it; [inputTokens] and [outputTokens] split [tokens] by direction.
 */
data class TokenCategory(
    val keys: List<String>,
    val name: String,
    val tokens: Int,
    val color: Color,
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
)
