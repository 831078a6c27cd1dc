/*
 * Reads the stored plot summary for one group session from settings.
 */
package com.obbevia.privatechat.viewmodel

internal fun loadGroupPlotSummary(
        model: GroupChatViewModel,
        groupSessionId: String
) = model.settings.getGroupPlotSummary(groupSessionId)
