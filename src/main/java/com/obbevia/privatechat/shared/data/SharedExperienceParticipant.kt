/*
 * Serializable link between an experience id and an operator with a role.
 */
package com.obbevia.privatechat.shared.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedExperienceParticipant(
    val experienceId: Long,
    val operatorId: String,
    val role: String
)
