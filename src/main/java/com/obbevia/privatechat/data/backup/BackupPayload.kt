package com.obbevia.privatechat.data.backup

import kotlinx.serialization.Serializable

/**
 * The data of a full backup: every table of the database with its column names and its rows (each
 * value as SQLite's text of it, null for NULL), and the media files the package carries.
 */
@Serializable
data class BackupPayload(
    val tables: Map<String, BackupTable>,
    val media: List<BackupMediaItem> = emptyList(),
)

@Serializable
data class BackupTable(
    val columns: List<String>,
    val rows: List<List<String?>>,
)

/**
 * Which parts of a backup a restore writes back; a part left out keeps the tables it has now.
 */
data class BackupContentSelection(
    val chats: Boolean = true,
    val operators: Boolean = true,
    val social: Boolean = true,
    val memories: Boolean = true,
    val others: Boolean = true,
) {
    fun includes(table: String): Boolean = when {
        table.startsWith("chat_") || table == "reply_turns" -> chats
        table in OPERATOR_TABLES -> operators
        table.startsWith("moment") || table == "diaries" -> social
        table.startsWith("memor") || table == "vector_memories" || table.startsWith("shared_experience") -> memories
        else -> others
    }

    private companion object {
        val OPERATOR_TABLES = setOf("operators", "relationships", "gift_records", "operator_knowledge_bases")
    }
}

/**
 * One step of a restore. Counts are null when the stage has none.
 */
data class BackupRestoreProgress(
    val stage: BackupRestoreStage,
    val detail: String,
    val completed: Int? = null,
    val total: Int? = null,
)
