/*
 * Returns the repository's next message id from one suspending call.
 */
package com.obbevia.privatechat.viewmodel

internal class NextMessageId(
    private val viewModel: GroupChatViewModel
) {
    suspend operator fun invoke(): Long =
        viewModel.repository.getNextMessageId()
}
