/*
 * Suspends while asking the view model's repository for the next message id.
 */
package com.obbevia.privatechat.viewmodel

suspend fun GroupChatViewModel.getNextUserMessageId() = repository.getNextMessageId()
