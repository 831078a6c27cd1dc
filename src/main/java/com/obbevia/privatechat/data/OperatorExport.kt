/*
 * Converts operators to and from their serializable form in both directions. Both conversions pass
 * every field by position, so the order here must match Operator's constructor. A field added to
 * one side has to be added to the constructor, toEntity and toExport alike. Missing JSON keys take
 * the defaults listed in the constructor.
 */
package com.obbevia.privatechat.data

import com.obbevia.privatechat.shared.model.Operator
import kotlinx.serialization.Serializable

/**
 * 干员在备份与角色设定包里的形式：与 [Operator] 逐项对应，缺项按 operators 表的默认值读入。
 */
@Serializable
data class OperatorExport(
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
) {
    /**
     * Positional: a field moved in Operator's constructor would silently land in the wrong slot
     * here.
     */
    fun toEntity() = Operator(
        id, name, title, description, gender, avatarUri, location, activity, emotion, intimacy, privatePrompt,
        groupPrompt, memoryInjection, userRelation, lmb, attack, defense, meldPref, activityLevel, voiceName, voiceSpeed, voicePitch
    )
}

fun Operator.toExport() = OperatorExport(
    id, name, title, description, gender, avatarUri, location, activity, emotion, intimacy, privatePrompt,
    groupPrompt, memoryInjection, userRelation, lmb, attack, defense, meldPref, activityLevel, voiceName, voiceSpeed, voicePitch
)
