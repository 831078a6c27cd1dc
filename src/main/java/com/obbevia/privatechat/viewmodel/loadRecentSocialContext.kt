/*
 * Builds recent social context for the group chat book from the distinct ids of active members and
 * the request text.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

/**
 * Auto turns get at most two memories; other requests get three.
 */
internal suspend fun loadRecentSocialContext(
        model: GroupChatViewModel,
        activeMembers: List<Operator>,
        requestText: String,
        isAuto: Boolean
) = model.sharedUtils.buildRecentSocialContext(
            operatorIds = activeMembers.map { it.id }.toSet(),
            queryText = requestText,
            maxMemories = if (isAuto) 2 else 3,
            targetBook = "group_chat"
        )
