/*
 * Two reasons a moment is posted, each with its prompt label.
 */
package com.obbevia.privatechat.viewmodel

/** 一条朋友圈动态为何发出；[label] 写进生成动态的提示词。 */
enum class MomentTriggerType(val label: String) {
    MANUAL("被催着发一条"),
    SCHEDULED("日常随手分享")
}
