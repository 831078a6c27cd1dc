package com.obbevia.privatechat.shared.model

/**
 * 知识库（一本书）；indexStatus 为 pending / processing / ready / failed。
 */
data class KnowledgeBase(
    val id: String,
    val name: String,
    val rawContent: String = "",
    val sourceFileName: String = "",
    val sourceFormat: String = "",
    val sourceType: String = "user",
    val chunkingMode: String = "smart",
    val indexStatus: String = "pending",
    val indexedEmbeddingSignature: String = "",
    val createdAt: Long,
    val updatedAt: Long
)
