/*
 * Runs one delayed scroll to the bottom, but only when bottom is positive.
 */
package com.obbevia.privatechat.ui.chat.component

import kotlinx.coroutines.delay

/**
 * 延迟片刻后再滚动到底部一次，仅在初始内容已稳定且仍跟随最新消息时执行。
 */
internal suspend fun scrollToBottomAfterDelay(bottom: Int, initialContentSettled: () -> Boolean, followLatest: () -> Boolean, currentBottomScroll: () -> suspend () -> Unit) {
    if (bottom <= 0) return
    delay(100L).also {
        // Both conditions and the scroll action are read after the wait, so any change during the
        // 100 ms is honoured.
        if (initialContentSettled() && followLatest()) {
            currentBottomScroll().invoke()
        }
    }
}
