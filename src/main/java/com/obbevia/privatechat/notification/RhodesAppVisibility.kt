/*
 * Shares one foreground flag across threads; @Volatile makes each write visible to other threads'
 * reads.
 */
package com.obbevia.privatechat.notification

/**
 * 进程内前台状态。
 */
object RhodesAppVisibility {
    @Volatile
    var isForeground: Boolean = false
}
