package com.obbevia.privatechat.shared.voice

import com.obbevia.privatechat.shared.settings.SettingsRepository

/**
 * Why a voice call with an operator of [voiceName] cannot be set up, as the message shown to the
 * user; null when it can. A call needs speech recognition and speech synthesis, each with an
 * address, a model and a key (its own or the chat model's), and a voice for the operator.
 */
fun voiceCallSetupMessage(settings: SettingsRepository, voiceName: String): String? = when {
    settings.asrBaseUrl.isBlank() || settings.asrModelName.isBlank() || settings.asrApiKey.ifBlank { settings.apiKey }.isBlank() ->
        "语音通话需要语音识别：请先在模型设置中填写语音识别的地址、模型和 Key"
    settings.ttsBaseUrl.isBlank() || settings.ttsModelName.isBlank() || settings.ttsApiKey.ifBlank { settings.apiKey }.isBlank() ->
        "语音通话需要语音合成：请先在模型设置中填写语音合成的地址、模型和 Key"
    voiceName.isBlank() -> "该角色还没有音色：请先在角色编辑中填写音色名称"
    else -> null
}
