package com.obbevia.privatechat.shared.vector

/**
 * Where vectors are kept. Scoring is done by [MemoryVectorService]; the store only hands out the
 * candidate rows of a search.
 */
interface VectorStoreGateway {
    /** Writes [memory], replacing a stored one with the same id. */
    suspend fun upsert(memory: VectorMemory)

    /** Unexpired rows of the request's owner and embedding signature, at most its candidateLimit. */
    suspend fun candidates(request: VectorSearchRequest): List<VectorMemory>

    suspend fun deleteByOwner(collectionName: String, ownerId: String)

    suspend fun delete(id: String)
}
