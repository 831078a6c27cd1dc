/*
 * Immutable row storing one save as JSON text, with its rule type and savedAt.
 */
package com.obbevia.privatechat.shared.db

data class Mahjong_saves (
  val id: String,
  val saveJson: String,
  val ruleType: String,
  val savedAt: Long,
)
