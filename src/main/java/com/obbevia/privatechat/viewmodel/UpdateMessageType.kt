/*
 * Sets a stored message's type, falling back to "text" when no override is given.
 */
package com.obbevia.privatechat.viewmodel

private suspend fun ChatViewModel.updateMessageType(
        msgId: Long,
        messageTypeOverride: String?
    ) {
    repository.updateMessageType(msgId, messageTypeOverride ?: "text")
}
