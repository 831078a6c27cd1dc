/*
 * Joins a parent memory id to a child memory id, tagged by linkType.
 */
package com.obbevia.privatechat.shared.db

public data class Memory_links(
  public val id: Long,
  public val parentMemoryId: Long,
  public val childMemoryId: Long,
  public val linkType: String,
  public val createdAt: Long,
)
