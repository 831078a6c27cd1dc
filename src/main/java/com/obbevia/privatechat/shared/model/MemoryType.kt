/*
 * Serializable memory tiers, encoded by constant name, so renaming a constant changes the
 * serialized form.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.Serializable

@Serializable
enum class MemoryType {
    SHORT_TERM, // 核心-短期：近期重要对话/动态/群聊事件
    DAILY,     // 核心-每天：按日聚合的日志记录
    LONG_TERM   // 核心-长期：稳定偏好/事实/关系/重要决策
}
