/*
 * Looks up a group session by id through the view model's repository.
 */
package com.obbevia.privatechat.viewmodel

suspend fun GroupChatViewModel.getGroupSession(groupSessionId: String) = repository.getSession(groupSessionId)
