/*
 * Delegates to the memory pipeline, querying with the request text and a per-source top-K of 2.
 */
package com.obbevia.privatechat.viewmodel

internal suspend fun publicMemoryContext(
    model: GroupChatViewModel,
    requestText: String,
    publicSources: Set<String>
): String = model.memoryV2Pipeline.buildPublicMemoryContext(
    query = requestText,
    topKPerSource = 2,
    selectedSources = publicSources
)
