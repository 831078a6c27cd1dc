package com.obbevia.privatechat.shared.settings

/**
 * Agent 作息状态。
 */
data class AgentRoutineState(
    /** 当前所在地名词（如"家"、"学校"、"便利店"） */
    val location: String,
    /** 当前做的事（如"刷手机"、"上课摸鱼"、"发呆"） */
    val activity: String,
)
