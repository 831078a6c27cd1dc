/*
 * Holds the serialized body of an operator package: the operator, its relationships, and optional
 * avatar and prompt slots.
 */
package com.obbevia.privatechat.data.backup

import com.obbevia.privatechat.data.OperatorExport
import com.obbevia.privatechat.data.RelationshipExport
import kotlinx.serialization.Serializable

/**
 * Because avatar and promptSlots have null defaults, kotlinx.serialization treats them as optional
 * when decoding.
 */
@Serializable
data class OperatorPackagePayload(
    val operator: OperatorExport,
    val relationships: List<RelationshipExport>,
    val avatar: BackupMediaItem? = null,
    val promptSlots: OperatorPromptSlots? = null,
)
