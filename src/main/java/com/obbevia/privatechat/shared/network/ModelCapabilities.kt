/*
 * Answers, from a provider string and model name, whether images may be sent and which thinking
 * fields a request should carry. Each check is a pure exact-match or prefix lookup, and unknown
 * providers get false or null so callers leave the field out.
 */
package com.obbevia.privatechat.shared.network

import com.obbevia.privatechat.shared.model.ThinkingParam

/**
 * 按 provider 聚合「这个模型支持什么」判断——支持图片输入、思考参数。
 *
 * 这些表只表达"模型本身的能力"，新增/调整某模型是否支持某能力时只改这一处。
 */
object ModelCapabilities {
    /**
     * 是否支持图片/视觉输入。
     *  - deepseek：列表中的模型支持看图。
     *  - ali（百炼）：只有 qwen3.8-flash 支持看图。
     *  - 其它 provider：一律不支持。
     */
    fun supportsImages(provider: String, model: String): Boolean = when (provider) {
        "deepseek" -> model in setOf(
            "deepseek-flash", "deepseek-v4-flash",
            "deepseek-v4-flash-vision-exp",
            "deepseek-chat", "deepseek-reasoner",
        )
        "ali" -> model == "qwen3.8-flash"
        else -> false
    }

    /** 该 provider + model 应携带的 thinking 参数；null = 该 provider+model 不吃 thinking 参数。 */
    fun thinkingParameter(provider: String, model: String, enabled: Boolean = false): ThinkingParam? = when {
        // Deepseek gets a value for every model, and only here does `enabled` matter; other
        // providers only ever get "disabled".
        provider == "deepseek" -> ThinkingParam(if (enabled) "enabled" else "disabled")
        // Prefix match, so a name such as "mimo-v2.5-pro" also qualifies.
        provider == "xiaomi" && (
            model.startsWith("mimo-v2.5") || model.startsWith("mimo-v2.6")
        ) -> ThinkingParam("disabled")
        // Exact match, so "glm-4.5-flash" falls through to null.
        provider == "zhipu" && model in setOf(
            "glm-4.5", "glm-4.5-air", "glm-4.6", "glm-4.7", "glm-5", "glm-5.1", "glm-5.2",
        ) -> ThinkingParam("disabled")
        else -> null
    }

    /** 千问的顶层 enable_thinking：false = 显式关闭思考；null = 不携带该参数。 */
    fun enableThinkingParameter(provider: String, model: String): Boolean? = when {
        // The "qwen3" prefix also covers "qwen3.8-flash"; the result is only ever false or null,
        // never true.
        provider == "ali" && (
            model.startsWith("qwen3") || model in setOf("qwen-plus", "qwen-flash")
        ) -> false
        else -> null
    }
}
