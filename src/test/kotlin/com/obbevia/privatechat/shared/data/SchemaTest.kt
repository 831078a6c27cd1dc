/*
 * Checks the schema version of rhodes.db. A new file must open at version 24. A file built by hand
 * at version 20 must migrate to 24, keeping its data and applying each step's rules. Versions are
 * read straight from the file on disk, apart from the wrapper.
 */
package com.obbevia.privatechat.shared.data

import android.database.sqlite.SQLiteDatabase
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.model.Relationship
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchemaTest : DataTestBase() {
    /**
     * Opens the file read-only and returns SQLite's user_version, which shows what was written to
     * disk.
     */
    private fun fileVersion() = SQLiteDatabase.openDatabase(
        context.getDatabasePath("rhodes.db").path, null, SQLiteDatabase.OPEN_READONLY
    ).use { it.version }

    @Test
    fun newFileIsCreatedAtTheSchemaVersion() = runBlocking {
        repo.insertRelationship(Relationship(operatorId = "amiya", relatedOperatorId = "kaltsit", relatedOperatorName = "凯尔希", type = "mentor"))
        // A schema bump must update this and the final check of the migration test.
        assertEquals(24, fileVersion())
        assertEquals(listOf("kaltsit"), repo.getRelationships("amiya").map { it.relatedOperatorId })
    }

    @Test
    fun version20FileMigrates() = runBlocking {
        // Removes the file from the @Before setup so that a hand-built version-20 file takes its
        // place.
        context.deleteDatabase("rhodes.db")
        // The databases directory may not exist yet, and opening a file under it would fail
        // without mkdirs.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("rhodes.db").apply { parentFile?.mkdirs() }, null).use { db ->
            listOf(
                "CREATE TABLE knowledge_bases (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, rawContent TEXT NOT NULL DEFAULT '', sourceFileName TEXT NOT NULL DEFAULT '', sourceFormat TEXT NOT NULL DEFAULT '', chunkingMode TEXT NOT NULL DEFAULT 'smart', indexStatus TEXT NOT NULL DEFAULT 'pending', indexedEmbeddingSignature TEXT NOT NULL DEFAULT '', createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)",
                "CREATE TABLE relationships (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, operatorId TEXT NOT NULL, relatedOperatorId TEXT NOT NULL, relatedOperatorName TEXT NOT NULL, type TEXT NOT NULL, intimacy INTEGER NOT NULL DEFAULT 0, isPreset INTEGER NOT NULL DEFAULT 0, note TEXT NOT NULL DEFAULT '')",
                "CREATE TABLE chat_messages (id INTEGER NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, timestamp INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE vector_memories (id TEXT NOT NULL PRIMARY KEY, ownerType TEXT NOT NULL, ownerId TEXT NOT NULL, sourceType TEXT NOT NULL, embeddingSignature TEXT NOT NULL DEFAULT '', importance REAL NOT NULL DEFAULT 0, createdAt INTEGER NOT NULL DEFAULT 0, expiresAt INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE memory_items (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, createdAt INTEGER NOT NULL DEFAULT 0)",
                "INSERT INTO knowledge_bases(id, name, createdAt, updatedAt) VALUES ('kb1', '旧书', 1, 1)",
                "INSERT INTO relationships(operatorId, relatedOperatorId, relatedOperatorName, type) VALUES ('amiya', 'kaltsit', '凯尔希', 'old')",
                "INSERT INTO relationships(operatorId, relatedOperatorId, relatedOperatorName, type) VALUES ('amiya', 'kaltsit', '凯尔希', 'new')",
            ).forEach(db::execSQL)
            // Version 20 makes the next wrapper run every migration step from 20 up to the current
            // version.
            db.version = 20
        }

        // A new wrapper and repository open the old file and run the migration.
        repo = ChatRepository(DatabaseWrapper(context), settings)

        // The migrated knowledge base row gets source type user.
        assertEquals(listOf("user"), repo.knowledgeBases.getAll().map { it.sourceType })
        // Step 21 keeps the latest row of a duplicated pair.
        assertEquals(listOf("new"), repo.getRelationships("amiya").map { it.type })
        // The reply-turn cleanup must run on the migrated file, which holds no turns.
        assertEquals(0, repo.cleanupOrphanedReplyTurns())
        assertEquals(24, fileVersion())
    }
}
