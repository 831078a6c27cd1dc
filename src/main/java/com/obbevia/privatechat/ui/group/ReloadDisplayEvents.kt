package com.obbevia.privatechat.ui.group

import com.obbevia.privatechat.shared.data.ChatDisplayEvent
import com.obbevia.privatechat.viewmodel.MainViewModel

/** Reload display events for groupId. */
internal suspend fun reloadDisplayEvents(model: MainViewModel, groupId: String): List<ChatDisplayEvent> =
    model.getDisplayEvents(groupId)
