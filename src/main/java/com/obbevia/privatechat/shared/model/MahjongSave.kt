package com.obbevia.privatechat.shared.model

/**
 * 未打完的麻将对局存档；saveJson 由 GameSerializer 生成。
 */
data class MahjongSave(
    val id: String = "current",
    val saveJson: String,
    val ruleType: String = "",
    val savedAt: Long = 0L
)
