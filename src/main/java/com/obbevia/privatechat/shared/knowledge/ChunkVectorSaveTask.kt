/*
 * Saves one chunk vector only while holding a permit from the shared remoteIndexSemaphore, so
 * concurrent saves are capped by its permit count.
 */
package com.obbevia.privatechat.shared.knowledge

import com.obbevia.privatechat.shared.vector.VectorMemory

import kotlinx.coroutines.sync.withPermit

suspend fun KnowledgeBaseIndexService.saveChunkVectorTask(memory: VectorMemory) {
    KnowledgeBaseIndexService.remoteIndexSemaphore.withPermit {
        vectorService.saveMemory(memory)
    }
}
