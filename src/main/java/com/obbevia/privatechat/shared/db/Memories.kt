/*
 * Carries one stored memory row: session, operator, type, content, keyword, preference and taboo
 * text, creation and expiry times.
 */
package com.obbevia.privatechat.shared.db

data class Memories (
    val id: Long,
    val sessionId: String,
    val operatorId: String,
    val type: String,
    val content: String,
    val keywords: String,
    val preferences: String,
    val taboos: String,
    val createdAt: Long,
    val expiresAt: Long,
)
