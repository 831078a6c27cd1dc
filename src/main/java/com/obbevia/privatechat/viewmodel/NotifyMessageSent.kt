/*
 * Calls the given callback once, directly, without suspending.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun notifyMessageSent(onMessageSent: () -> Unit) {
    onMessageSent()
}
