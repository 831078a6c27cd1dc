package com.obbevia.privatechat.shared.vector

import com.obbevia.privatechat.shared.db.DatabaseWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Keeps the vectors in the app database's vector_memories table; the collection name is the row's
 * ownerType and the embedding is stored as a JSON array.
 */
class LocalVectorStoreGateway(databaseWrapper: DatabaseWrapper) : VectorStoreGateway {
    private val queries = databaseWrapper.database.vectorMemoriesQueries

    override suspend fun upsert(memory: VectorMemory) = withContext(Dispatchers.IO) {
        queries.insertVectorMemory(
            memory.id, memory.collectionName, memory.ownerId, memory.sourceType, memory.sourceId, memory.content,
            memory.importance, Json.encodeToString(memory.embedding), memory.tags, "public",
            memory.embeddingSignature, memory.createdAt, memory.expiresAt,
        )
    }

    /** No creation-time or importance floor: every unexpired row of the signature may be a candidate. */
    override suspend fun candidates(request: VectorSearchRequest): List<VectorMemory> = withContext(Dispatchers.IO) {
        queries.getVectorCandidatesByOwner(
            request.collectionName, request.ownerId, System.currentTimeMillis(), 0L, -Double.MAX_VALUE,
            request.embeddingSignature, request.candidateLimit.toLong(),
        ) { id, ownerType, ownerId, sourceType, sourceId, content, importance, embeddingJson, tags, _, signature, createdAt, expiresAt ->
            VectorMemory(
                id, ownerType, ownerId, sourceType, sourceId, content, importance, tags, signature,
                Json.decodeFromString<List<Double>>(embeddingJson), createdAt, expiresAt,
            )
        }.executeAsList()
    }

    override suspend fun deleteByOwner(collectionName: String, ownerId: String) = withContext(Dispatchers.IO) {
        queries.deleteVectorMemoriesByOwner(collectionName, ownerId)
    }

    override suspend fun delete(id: String) = withContext(Dispatchers.IO) { queries.deleteVectorMemory(id) }
}
