/*
 * Holds one participant row: experience id, operator id and role.
 */
package com.obbevia.privatechat.shared.db

public data class Shared_experience_participants(
  public val experienceId: Long,
  public val operatorId: String,
  public val role: String,
)
