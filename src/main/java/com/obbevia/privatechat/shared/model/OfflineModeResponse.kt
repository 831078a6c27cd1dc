/*
 * Models one offline-mode reply as a kotlinx.serialization data class, mapping snake_case JSON
 * keys onto camelCase properties.
 */
package com.obbevia.privatechat.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to an empty string, zero or
 * null instead of failing; affection_mod uses its JSON name as the property name.
 */
@Serializable
data class OfflineModeResponse(
    val emotion: String = "",
    val state: String = "",
    val location: String = "",
    val continuity: String = "",
    @SerialName("user_intent_analysis") val userIntentAnalysis: String = "",
    // --- 턴 프로토콜 ---
    @SerialName("turn_user_type") val turnUserType: String = "",
    @SerialName("turn_anchor") val turnAnchor: String = "",
    @SerialName("turn_advance") val turnAdvance: String = "",
    @SerialName("turn_status") val turnStatus: String = "",
    @SerialName("turn_unresolved") val turnUnresolved: String = "",
    val narration: String = "",
    val dialogue: String = "",
    val affection_mod: Int = 0,
    val segments: List<Segment>? = null
)
