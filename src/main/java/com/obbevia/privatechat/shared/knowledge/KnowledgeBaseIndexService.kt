package com.obbevia.privatechat.shared.knowledge

import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import com.obbevia.privatechat.shared.db.Knowledge_base_chunks
import com.obbevia.privatechat.shared.vector.MemoryVectorService
import com.obbevia.privatechat.shared.vector.VectorMemory
import com.obbevia.privatechat.shared.vector.VectorStoreGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore

/**
 * Embeds a knowledge base's enabled chunks into the vector store, one vector per chunk under the
 * chunk's id, and keeps the book's index status: "processing" while it runs, then "ready", or
 * "failed" when any chunk failed (failed chunks keep indexedAt 0 and their error).
 */
class KnowledgeBaseIndexService(
    internal val repository: KnowledgeBaseRepository,
    internal val vectorService: MemoryVectorService,
    private val vectorStore: VectorStoreGateway,
) {
    /** Rebuilds the whole index: the book's old vectors go, then every enabled chunk is embedded. */
    suspend fun indexBook(knowledgeBaseId: String, onProgress: (Int, Int) -> Unit): KnowledgeBaseIndexResult {
        repository.updateIndexStatus(knowledgeBaseId, "processing")
        vectorStore.deleteByOwner(COLLECTION, knowledgeBaseId)
        repository.clearChunkIndexes(knowledgeBaseId)
        return indexChunks(knowledgeBaseId, repository.getChunks(knowledgeBaseId).filter { it.enabled != 0L }, onProgress)
    }

    /**
     * Embeds only the enabled chunks not indexed yet (indexedAt 0). A book indexed under another
     * embedding signature is rebuilt whole, as its old vectors cannot be compared with new ones.
     */
    suspend fun indexDirtyChunks(knowledgeBaseId: String): KnowledgeBaseIndexResult {
        val signature = repository.getKnowledgeBase(knowledgeBaseId)?.indexedEmbeddingSignature.orEmpty()
        if (signature.isNotEmpty() && signature != vectorService.activeSignature) return indexBook(knowledgeBaseId) { _, _ -> }
        repository.updateIndexStatus(knowledgeBaseId, "processing")
        val dirty = repository.getChunks(knowledgeBaseId).filter { it.enabled != 0L && it.indexedAt == 0L }
        return indexChunks(knowledgeBaseId, dirty) { _, _ -> }
    }

    /** Remote embedding of a large book asks the user first: it sends one request per chunk. */
    suspend fun planIndex(knowledgeBaseId: String): KnowledgeBaseIndexPlan {
        val chunkCount = repository.getChunks(knowledgeBaseId).count { it.enabled != 0L }
        val remote = vectorService.usesRemoteEmbedding
        return KnowledgeBaseIndexPlan(knowledgeBaseId, chunkCount, remote, remote && chunkCount > CONFIRM_REMOTE_CHUNKS)
    }

    /** Deletes a chunk with its vector, so it is found no more. */
    suspend fun deleteChunk(chunkId: String) {
        repository.deleteChunk(chunkId)
        vectorStore.delete(chunkId)
    }

    /**
     * Turns a chunk off or on. Its vector goes and its index is cleared either way, so an off chunk
     * is found no more and one turned on waits to be indexed like an edited one.
     */
    suspend fun setChunkEnabled(chunkId: String, enabled: Boolean) {
        repository.setChunkEnabled(chunkId, enabled)
        repository.updateChunkIndex(chunkId, 0L, "")
        vectorStore.delete(chunkId)
    }

    private suspend fun indexChunks(
        knowledgeBaseId: String,
        chunks: List<Knowledge_base_chunks>,
        onProgress: (Int, Int) -> Unit,
    ): KnowledgeBaseIndexResult {
        val signature = vectorService.activeSignature
        val errors = mutableListOf<String>()
        chunks.forEachIndexed { index, chunk ->
            try {
                saveChunkVectorTask(
                    VectorMemory(chunk.id, COLLECTION, knowledgeBaseId, "knowledge_base_chunk", chunk.id, chunkText(chunk))
                )
                repository.updateChunkIndex(chunk.id, System.currentTimeMillis(), "")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                val message = error.message ?: error.javaClass.simpleName
                errors += "第 ${chunk.ordinal} 块：$message"
                repository.updateChunkIndex(chunk.id, 0L, message)
            }
            onProgress(index + 1, chunks.size)
        }
        repository.updateIndexStatus(knowledgeBaseId, if (errors.isEmpty()) "ready" else "failed", signature)
        return KnowledgeBaseIndexResult(knowledgeBaseId, chunks.size, chunks.size - errors.size, errors.size, errors)
    }

    /** The embedded text: heading, content and the user's keywords, so each of them is found. */
    private fun chunkText(chunk: Knowledge_base_chunks): String =
        listOf(chunk.sourceHeading, chunk.content, if (chunk.userKeywords.isBlank()) "" else "关键词：${chunk.userKeywords}")
            .filter { it.isNotBlank() }
            .joinToString("\n")

    companion object {
        const val COLLECTION = "knowledge_base"
        private const val CONFIRM_REMOTE_CHUNKS = 100

        /** Shared by every instance: at most two chunk vectors are embedded and saved at a time. */
        internal val remoteIndexSemaphore = Semaphore(2)
    }
}
