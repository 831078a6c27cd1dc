package com.obbevia.privatechat.ui.group

import com.obbevia.privatechat.shared.data.ChatDisplayEvent
import com.obbevia.privatechat.viewmodel.MainViewModel

/** Load display events for groupId. */
internal suspend fun loadDisplayEvents(model: MainViewModel, groupId: String): List<ChatDisplayEvent> =
    model.getDisplayEvents(groupId)
