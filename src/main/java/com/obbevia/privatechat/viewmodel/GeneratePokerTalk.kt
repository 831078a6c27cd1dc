/*
 * Produces one short in-character line for a card table in the background. The callback is called
 * exactly once, with either the trimmed model line or the given fallback.
 */
package com.obbevia.privatechat.viewmodel

import androidx.lifecycle.viewModelScope
import com.obbevia.privatechat.shared.model.AiMessage
import kotlinx.coroutines.launch

/**
 * 牌桌闲聊：让干员 [characterName] 就眼下的情形 [messageType]（开局、出炸弹、获胜……）说一句话，
 * 参考牌局 [tableInfo] 与最近的对话 [recentConversation]，结果交给 [callback]。
 * 对话模型未配置、请求失败或回复为空时交出 [fallback]。
 */
fun MainViewModel.generatePokerTalk(
    characterName: String,
    gameName: String,
    messageType: String,
    tableInfo: String,
    recentConversation: String,
    fallback: String,
    callback: (String) -> Unit
) {
    viewModelScope.launch {
        // An unknown character gets an empty persona. A blank private prompt falls back to the
        // operator's description.
        val persona = findOperatorByName(characterName)?.let { it.privatePrompt.ifBlank { it.description } }.orEmpty()
        val prompt = buildString {
            appendLine("你是$characterName，正在和${userProfile.nickname}打$gameName。$persona")
            appendLine("牌局：$tableInfo")
            if (recentConversation.isNotBlank()) appendLine("最近的牌桌对话：\n$recentConversation")
            append("就眼下的情形（$messageType），用${characterName}的口吻说一句 30 字以内的话，只输出这句话。")
        }
        val messages = listOf(AiMessage("system", prompt), AiMessage("user", messageType))
        // Configuration is checked first, so no request is made when chat isn't configured. Any
        // exception from the call becomes null.
        val line = if (sharedUtils.chatConfigurationError() != null) null else runCatching {
            sharedUtils.chat(messages, "PokerTalk", maxTokens = 100).trim().trim('"', '“', '”').trim()
        }.getOrNull()
        // A reply that is blank after trimming quotes also gives the fallback.
        callback(line?.ifBlank { null } ?: fallback)
    }
}
