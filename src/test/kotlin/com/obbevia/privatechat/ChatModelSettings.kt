package com.obbevia.privatechat

import com.obbevia.privatechat.shared.settings.SettingsRepository

/** Points the chat model at [url] (a stand-in's chat endpoint), as the model settings page stores it. */
fun SettingsRepository.useChatModel(url: String) = apply {
    putString("provider", "custom")
    putString("custom_url", url)
    putString("api_key", "key")
}
