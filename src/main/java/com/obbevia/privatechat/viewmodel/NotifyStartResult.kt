/*
 * Passes the start error, or null, straight to the completion callback.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun notifyStartResult(onComplete: (String?) -> Unit, error: String?) {
    onComplete(error)
}
