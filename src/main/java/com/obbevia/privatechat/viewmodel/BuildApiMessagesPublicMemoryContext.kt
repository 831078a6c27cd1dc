/*
 * Builds the public memory context for a recall query, limited to the given sources, passing a
 * fixed 2 to the pipeline.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun ChatViewModel.buildApiMessagesPublicMemoryContext(
    recallQuery: String,
    publicMemorySources: Set<String>
): String {
    return memoryV2Pipeline.buildPublicMemoryContext(recallQuery, 2, publicMemorySources)
}
