/*
 * Carries one batch record as an immutable value with generated equality, hashing and copy.
 */
package com.obbevia.privatechat.shared.db

/**
 * No field is validated, so empty strings and any Long values are accepted.
 */
data class Memory_batches(
  val id: Long,
  val ownerType: String,
  val ownerId: String,
  val sourceKind: String,
  val targetLevel: String,
  val inputCount: Long,
  val outputCount: Long,
  val windowStart: Long,
  val windowEnd: Long,
  val promptVersion: String,
  val status: String,
  val createdAt: Long,
)
