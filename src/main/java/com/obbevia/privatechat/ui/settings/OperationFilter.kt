package com.obbevia.privatechat.ui.settings

/**
 * Each filter carries its own display label, and ALL is declared first. Internal, so the debug log
 * page beside it can list them.
 */
internal enum class OperationFilter(val label: String) {
    ALL("全部"),
    CHAT("聊天"),
    CONTENT("动态与日记"),
    MEMORY("记忆"),
    SUPPORT("客服"),
    SPECIAL("异常")
}
