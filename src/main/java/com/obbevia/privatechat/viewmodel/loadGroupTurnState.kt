/*
 * Reads the saved turn state for one group session from settings.
 */
package com.obbevia.privatechat.viewmodel

internal fun loadGroupTurnState(
        model: GroupChatViewModel,
        groupSessionId: String
) = model.settings.getGroupTurnState(groupSessionId)
