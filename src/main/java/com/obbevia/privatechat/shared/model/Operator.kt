package com.obbevia.privatechat.shared.model

/**
 * 干员；默认值与 operators 表的列默认值一致。
 */
data class Operator(
    val id: String,
    val name: String,
    val title: String = "",
    val description: String = "",
    val gender: String = "",
    val avatarUri: String = "",
    val location: String = "宿舍",
    val activity: String = "休息",
    val emotion: String = "平静",
    val intimacy: Int = 0,
    val privatePrompt: String = "",
    val groupPrompt: String = "",
    val memoryInjection: String = "",
    val userRelation: String = "",
    val lmb: Int = 10000,
    val attack: Double = 0.5,
    val defense: Double = 0.5,
    val meldPref: String = "medium",
    val activityLevel: Double = 0.5,
    val voiceName: String = "",
    val voiceSpeed: String = "",
    val voicePitch: String = ""
)
