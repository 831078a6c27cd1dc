/*
 * Sets a message's type to "gift_hidden" when isGift is true, otherwise to "text".
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun updateFailedMessageType(viewModel: GroupChatViewModel, msgId: Long, isGift: Boolean) {
    viewModel.repository.updateMessageType(msgId, if (isGift) "gift_hidden" else "text")
}
