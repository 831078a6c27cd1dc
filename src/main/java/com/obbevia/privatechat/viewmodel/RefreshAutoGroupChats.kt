package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.automation.GroupAutoChatScheduler

/** 按各群的自动群聊设置重排自动群聊（启动任务调用）。 */
internal suspend fun MainViewModel.refreshAutoGroupChats() = GroupAutoChatScheduler.refresh(
    getApplication(), settings, repository.getAllSessionsSync().filter { it.operatorId.startsWith("group") }.map { it.id }
)
