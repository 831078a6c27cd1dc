package com.obbevia.privatechat.viewmodel

import com.obbevia.privatechat.shared.model.AiMessage

/** Дословный ответ ИИ для промпта короткой памяти. */
internal suspend fun ChatViewModel.rawShortTermSummary(prompt: String): String =
    sharedUtils.chat(listOf(AiMessage("system", prompt)), "Memory")
