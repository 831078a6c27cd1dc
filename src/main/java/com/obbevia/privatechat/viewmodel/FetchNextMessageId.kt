/*
 * Asks the repository for the next message id to use.
 */
package com.obbevia.privatechat.viewmodel

private suspend fun ChatViewModel.fetchNextMessageId(): Long = repository.getNextMessageId()
