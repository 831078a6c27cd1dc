/*
 * Delegates to the view model to build relationship context for the given active members.
 */
package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.Operator

internal suspend fun loadGroupRelationshipContext(
        model: GroupChatViewModel,
        activeMembers: List<Operator>
) = model.getGroupRelationshipContext(activeMembers)
