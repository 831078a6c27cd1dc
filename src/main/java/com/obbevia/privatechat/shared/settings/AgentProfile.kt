package com.obbevia.privatechat.shared.settings

/**
 * 一个 AI 代理配置。
 */
data class AgentProfile(
    /** 代理标识 */
    val id: String,
    /** 代理名称 */
    val name: String,
    /** 代理类型 */
    val type: String,
    /** 代理的设定词 */
    val prompt: String,
    /** 头像 URI；默认为空 */
    val avatarUri: String = "",
)
