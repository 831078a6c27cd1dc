/*
 * Holds one operator's profile: identity and display text, prompt texts, numeric stats and voice
 * settings, with no nullable fields.
 */
package com.obbevia.privatechat.shared.db

/**
 * Equality and copy span all twenty-two fields; voiceSpeed and voicePitch are Strings, not
 * numbers.
 */
data class Operators(
    val id: String,
    val name: String,
    val title: String,
    val description: String,
    val gender: String,
    val avatarUri: String,
    val location: String,
    val activity: String,
    val emotion: String,
    val intimacy: Long,
    val privatePrompt: String,
    val groupPrompt: String,
    val memoryInjection: String,
    val userRelation: String,
    val lmb: Long,
    val attack: Double,
    val defense: Double,
    val meldPref: String,
    val activityLevel: Double,
    val voiceName: String,
    val voiceSpeed: String,
    val voicePitch: String
)
